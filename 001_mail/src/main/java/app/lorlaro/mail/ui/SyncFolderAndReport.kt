package app.lorlaro.mail.ui

import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailRepo

/**
 * Runs one folder's sync and shows a non-null error result through [AppState.err].
 */
internal suspend fun syncFolderAndReport(repo: MailRepo, accountId: String, path: String, app: AppState) {
    // A null result means there is nothing to report.
    repo.syncFolder(accountId, path)?.let(app::err)
}
