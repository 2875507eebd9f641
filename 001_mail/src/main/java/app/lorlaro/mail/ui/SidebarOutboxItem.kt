/*
 * Draws the sidebar's Outbox row. Its look depends on how many entries in repo.outgoing are in the
 * Failed state, and a click pushes Screen.Outbox.
 */
package app.lorlaro.mail.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.data.OutState
import app.lorlaro.mail.ui.theme.SndColors

internal class SidebarOutboxItem(
    private val repo: MailRepo,
    private val ob: Int,
    private val c: SndColors,
    private val app: AppState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // With failed greater than 0, the icon becomes "error" and the tint c.danger; otherwise it
        // is "outbox" with no tint.
        val failed = repo.outgoing.count { it.state == OutState.Failed }
        // The shown count is ob, not failed, and selected is always false.
        SideRow(
            label = "Outbox",
            iconName = if (failed > 0) "error" else "outbox",
            count = ob,
            selected = false,
            tint = if (failed > 0) c.danger else null,
        ) { app.push(Screen.Outbox) }
    }
}
