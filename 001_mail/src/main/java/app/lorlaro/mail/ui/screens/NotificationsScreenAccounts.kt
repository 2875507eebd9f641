/*
 * Renders one toggle row for each account in the repository. Each row uses the account's short
 * label, email and colour, and its switch is bound to the notify flag. Flipping it passes the
 * repository a copy of the account with notify replaced.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.ui.components.R

internal class NotificationsScreenAccounts(
    private val repo: MailRepo,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        for (a in repo.accounts) {
            val s = a.short
            val email = a.email
            // Keyed on both repo and the account, so a changed account gets a fresh lambda that
            // copies its current values rather than a stale one.
            val onCheckedChange = remember(repo, a) {
                { v: Boolean -> repo.updateAccount(a.copy(notify = v)) }
            }
            R(
                s,
                email,
                "circle",
                a.color,
                true,
                checked = a.notify,
                onCheckedChange = onCheckedChange,
            )
        }
    }
}
