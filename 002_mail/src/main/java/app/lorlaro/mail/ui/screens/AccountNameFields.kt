/*
 * Renders the account's name rows inside a column. Each edit opens a text prompt through AppState
 * and, on confirm, writes a copied Account back through accountScreenUpd for this id. The
 * Servers row is embedded next, followed by a row that links to signature defaults.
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

internal class AccountNameFields(
    private val account: Account,
    private val app: AppState,
    private val repo: MailRepo,
    private val id: String,
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        // A blank entry is dropped, so the account name can never be cleared. The display name
        // below accepts blank and then shows "Not set".
        R("Account name", value = account.name, chevron = true, edit = {
            app.editText("Account name", "Shown in the sidebar", account.name) { v ->
                if (v.isNotBlank()) upd(repo, id) { it.copy(name = v) }
            }
        })
        R(
            "Your name",
            helper = "Shown to recipients",
            value = account.displayName.ifBlank { "Not set" },
            chevron = true,
            edit = {
                app.editText("Your name", "Name recipients see", account.displayName, "Jane Doe") { v ->
                    upd(repo, id) { it.copy(displayName = v) }
                }
            },
        )
        GroupItem {
            AccountServersRow(account, repo, id)
        }
        // Looks up the signature whose id matches sigNew and uses its label. With no match, or a
        // null label, the row reads "None".
        val sigName = listOfNotNull(repo.signatures.firstOrNull { s -> s.id == account.sigNew }?.label)
            .firstOrNull() ?: "None"
        R("Signatures", value = sigName, href = Screen.SigDefaults(id))
    }
}
