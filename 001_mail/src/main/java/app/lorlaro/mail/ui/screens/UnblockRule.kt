/*
 * Draws a small accent text button that lifts the block on this rule's value through the
 * repository, then shows a toast naming that value.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.runtime.Composable

import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.data.Rule
import app.lorlaro.mail.ui.components.TextBtn
import app.lorlaro.mail.ui.theme.SndColors

// The Unblock button on an entry of the blocked list.
internal class UnblockRule(
    private val colors: SndColors,
    private val repo: MailRepo,
    private val rule: Rule,
    private val app: AppState,
) {
@Composable
fun invoke() {

            // The toast runs after unblock in the same click handler, so no toast appears if
            // unblock throws.
            TextBtn("Unblock", onClick = { repo.unblock(rule.value); app.toast("Unblocked ${rule.value}") },
                color = colors.accent, size = 14f)
}
}
