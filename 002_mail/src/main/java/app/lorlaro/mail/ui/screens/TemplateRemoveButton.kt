package app.lorlaro.mail.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.ui.components.IconBtn
import app.lorlaro.mail.ui.theme.SndColors

/** Trailing remove icon — drops one entry by index from the quick
 *  replies list and persists. */
internal object TemplateRemoveButton {
    @Composable
    fun Render(c: SndColors, repo: MailRepo, index: Int) {
        IconBtn(
            icon = "remove_circle_outline",
            tint = c.tx3,
            size = 36.dp,
            iconSp = 20f,
            onClick = {
                repo.quickReplies.removeAt(index)
                repo.saveQuickReplies()
            },
        )
    }
}
