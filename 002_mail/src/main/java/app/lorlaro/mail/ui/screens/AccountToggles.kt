/*
 * Renders per-account toggle rows. Account fields change through accountScreenUpd on a copied
 * Account, while the default-sender choice is stored in app settings instead.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.ui.components.R

internal class AccountToggles(
    private val account: Account,
    private val repo: MailRepo,
    private val id: String,
    private val app: AppState,
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        R("Show in All Inboxes", toggle = account.includeInAll,
            onToggle = { v -> upd(repo, id) { it.copy(includeInAll = v) } })
        // Turning notifications on also calls requestNotifications on AppState. Turning them off
        // only updates the account.
        R("Notify about new mail", toggle = account.notify, onToggle = { v ->
            upd(repo, id) { it.copy(notify = v) }
            if (v) app.requestNotifications()
        })
        // Switching off does nothing, so this row can set the default but never clear it. For
        // example, with defaultAccount empty and this account listed first, the toggle shows on.
        R(
            "Send from by default",
            // Without an explicit default, the first account is the default one.
            toggle = app.settings.defaultAccount == id ||
                (app.settings.defaultAccount.isEmpty() && repo.accounts.firstOrNull()?.id == id),
            onToggle = { v -> if (v) app.set { s -> s.copy(defaultAccount = id) } },
        )
        // The helper text depends only on whether the IMAP host ends with gmail.com. The toggle
        // value is stored the same way in either case.
        R(
            "Save copies of sent mail",
            helper = if (account.imap.host.endsWith("gmail.com")) "Gmail saves sent mail on its own"
            else "Uploads to your Sent folder",
            toggle = account.saveSent,
            onToggle = { v -> upd(repo, id) { it.copy(saveSent = v) } },
        )
    }
}
