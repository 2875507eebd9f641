/*
 * Shows per-account switches in a column, each reading its current value from account or app
 * settings. Most toggles copy the account with the new flag and save it through upd(repo, id). The
 * default-sender switch writes defaultAccount to app settings instead.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.ui.components.R

internal class AccountSwitchesGroup(
    private val account: Account,
    private val repo: MailRepo,
    private val id: String,
    private val app: AppState,
) {
    @Composable
    operator fun invoke(it: ColumnScope) {
        R("Show in All Inboxes", toggle = account.includeInAll,
            onToggle = { v -> upd(repo, id) { it.copy(includeInAll = v) } })
        R("Notify about new mail", toggle = account.notify, onToggle = { v ->
            upd(repo, id) { it.copy(notify = v) }; if (v) app.requestNotifications()
        })
        // Without an explicit default, the first account counts as the default one
        val isDefault = app.settings.defaultAccount == id ||
            (app.settings.defaultAccount.isEmpty() && repo.accounts.firstOrNull()?.id == id)
        // Switching off does nothing, so the default moves only when another account is switched
        // on; with accounts A and B and no default set, A shows on, and tapping B stores B's id.
        R("Send from by default", toggle = isDefault, onToggle = { v ->
            if (v) app.set { it.copy(defaultAccount = id) }
        })
        R("Save copies of sent mail",
            subtitle = if (account.imap.host.endsWith("gmail.com"))
                "Gmail saves sent mail on its own" else "Uploads to your Sent folder",
            toggle = account.saveSent,
            onToggle = { v -> upd(repo, id) { it.copy(saveSent = v) } })
    }
}
