package app.lorlaro.mail.ui.screens

import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailRepo

/**
 * Kick a background sync and wait for it, then report the account's sync error,
 * else a quiet acknowledgement.
 */
internal suspend fun syncNow(repo: MailRepo, id: String, app: AppState) {
    // join() suspends until the background job ends, so the syncError read next reflects this run.
    repo.syncInBackground(id).join()
    // A missing account yields null and is reported as up to date.
    val error = repo.account(id)?.syncError
    if (error != null) app.err(error) else app.toast("Up to date")
}
