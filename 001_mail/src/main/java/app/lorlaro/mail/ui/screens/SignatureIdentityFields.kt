/*
 * Renders two rows for one sender address: one edits the name recipients see, the other removes
 * the address and leaves the screen.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.Identity
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.ui.components.R

@Suppress("FunctionName", "unused", "UNUSED_VARIABLE", "PackageDirectoryMismatch")
internal class SignatureIdentityFields(
    private val idn: Identity,
    private val app: AppState,
    private val repo: MailRepo,
    private val accountId: String,
    private val account: Account
) {
    /**
     * The name row shows the identity's name, else the account display name, else "Not set",
     * skipping blank values at each step.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
            // Editable sender name — stored per identity.
            R("Name shown to recipients", value = "" + idn.name.ifBlank { account.displayName.ifBlank { "Not set" } }, chevron = true,
                onClick = remember(app, idn, repo, accountId) { {
                    // On confirm, the account is reloaded from repo instead of using the captured
                    // one, and only aliases whose email matches ignoring case are renamed, with
                    // the input trimmed; a missing account does nothing.
                    app.editText("Name for ${idn.email}", hint = "Shown to recipients", initial = idn.name) { n ->
                        repo.account(accountId)?.let { acc -> repo.updateAccount(acc.copy(aliases = acc.aliases.map { if (it.email.equals(idn.email, true)) it.copy(name = n.trim()) else it })) }
                    }
                } })
            // Delayed toast so it shows after leaving this screen
            R("Remove this address", destructive = true, onClick = remember(repo, accountId, idn, app) { {
                repo.removeAlias(accountId, idn.email); app.pop(); app.toast("Removed ${idn.email}", delayMs = 220L)
            } })
    }
}
