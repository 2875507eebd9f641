package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.Screen
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.ui.components.R

/** Per-account signature assignments — one row per configured
 *  account; the detail line shows the signature names used for new
 *  mail and for replies, opening the account's signature defaults. */
internal class SignatureRowsContent(private val repo: MailRepo) {

    @Composable fun ColumnScope.invoke() {
        repo.accounts.forEach { a ->
            val newSigName = signatureLabel(repo, a.sigNew)
            val replySigName = signatureLabel(repo, a.sigReply)
            // When both ids are equal, including both null, one name is shown instead of the
            // New/Replies pair.
            val detail = if (a.sigNew == a.sigReply) newSigName
                else "New: $newSigName · Replies: $replySigName"
            R(
                title = a.short,
                subtitle = detail,
                screen = Screen.SigDefaults(a.id),
            )
        }
    }

    /**
     * A null id, or one no saved signature has, shows "None"; with duplicate ids the first match
     * wins.
     */
    private fun signatureLabel(repo: MailRepo, id: String?): String = (repo.signatures.firstOrNull { it.id == id }?.label) ?: "None"
}
