/*
 * Lets the user pick the signature added to new messages from this account, offering every saved
 * signature plus a "None" entry.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.ui.components.Choice

@Suppress("FunctionName", "unused", "UNUSED_VARIABLE", "PackageDirectoryMismatch")
internal class SignatureNewChoice(private val repo: MailRepo, private val account: Account) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
            val opts = repo.signatures.map { Triple(it.id, it.label, null) } + listOf(Triple("none", "None", null))
            // The "none" id stands for no signature: a null sigNew selects it, and choosing it
            // stores null.
            val sel = account.sigNew ?: "none"
            Choice(opts, sel, remember(repo, account) { { v: String -> repo.updateAccount(account.copy(sigNew = v.takeIf { it != "none" })) } })
    }
}
