/*
 * Saves settings under a passphrase to the account's mailbox and reports the repository's Result.
 */
package app.lorlaro.mail.ui.screens

import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailRepo

internal suspend fun saveBackupCopy(app: AppState, repo: MailRepo, acct: String, p: String) {
    // Shown before the suspending save, so it appears while the save runs.
    app.toast(msg = "Saving to your mailbox...")
    val result = repo.saveMailboxCopy(accountId = acct, passphrase = p)
    result.onSuccess {
        val email = repo.account(id = acct)?.email
        app.toast(msg = "Settings saved in $email")
    }.onFailure { app.err(msg = it.message ?: "Couldn't save.") }
}
