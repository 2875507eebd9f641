/*
 * A text button that lifts a block rule through the repo and then confirms it with a toast.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.data.Rule
import app.lorlaro.mail.ui.components.TextBtn
import app.lorlaro.mail.ui.theme.SndColors

internal class UnblockButton(
    private val colors: SndColors,
    private val repo: MailRepo,
    private val rule: Rule,
    private val app: AppState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextBtn(
            text = "Unblock",
            onClick =
                remember(repo, rule, app) {
                    {
                        repo.unblock(rule.value)
                        // The toast reuses rule.value, the same string just passed to unblock. For
                        // example, a rule whose value is x shows "Unblocked x". The toast follows
                        // unblock even though unblock's result isn't checked.
                        app.toast("Unblocked " + rule.value)
                    }
                },
            color = colors.accent,
            padH = 14.dp,
        )
    }
}
