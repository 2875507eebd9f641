/*
 * Deletes the held account's mailbox copy and reports the Result to the user.
 */
package app.lorlaro.mail.ui.screens

import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.MailRepo

internal suspend fun removeBackupCopy(repo: MailRepo, held: Account, app: AppState) {
    val id = held.id
    val result = repo.deleteMailboxCopy(accountId = id)
    // A failure without a message shows a fixed fallback text.
    result.onSuccess { app.toast(msg = "Removed") }.onFailure { app.err(msg = it.message ?: "Couldn't remove it.") }
}
