/*
 * Shows an account's name, sender name, servers and signature rows inside a column. Tapping a name
 * row opens app.editText, and its callback saves the result by copying the account through
 * upd(repo, id). Server settings are drawn by AccountServersRow inside a GroupItem, and the
 * signature row opens Screen.SigDefaults for this id.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.ui.components.GroupItem
import app.lorlaro.mail.ui.components.R

internal class AccountDetailsGroup(
    private val account: Account,
    private val app: AppState,
    private val repo: MailRepo,
    private val id: String,
) {
    @Composable
    operator fun invoke(it: ColumnScope) {
        R("Account name", value = account.name, editable = true, onClick = {
            app.editText("Account name", "Shown in the sidebar", account.name) { v ->
                if (v.isNotBlank()) upd(repo, id) { it.copy(name = v) }
            }
        })
        R("Your name", subtitle = "Shown to recipients", value = account.displayName.ifBlank { "Not set" }, editable = true, onClick = {
            app.editText("Your name", "Name recipients see", account.displayName, "Jane Doe") { v ->
                upd(repo, id) { it.copy(displayName = v) }
            }
        })
        GroupItem {
            AccountServersRow(
                account = account,
                repo = repo,
                id = id
            )
        }
        // Shows the label of the signature whose id equals sigNew, or "None" when no signature
        // matches.
        R("Signatures", value = listOfNotNull(repo.signatures.find { it.id == account.sigNew }?.label).firstOrNull() ?: "None", screen = Screen.SigDefaults(id))
    }
}
