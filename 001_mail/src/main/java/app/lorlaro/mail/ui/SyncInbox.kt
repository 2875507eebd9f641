package app.lorlaro.mail.ui

import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.data.MailRepo

/**
 * A pane's manual reload: syncs its folder ([MailRepo.syncFolder]) and reports a failure through [AppState.err],
 * or, when the box has no folder or account, runs [MailRepo.syncAll] for the box's account.
 */
private suspend fun syncInbox(box: Screen.Inbox, repo: MailRepo, app: AppState) {
    // A null result from syncFolder means success; any other result is shown through app.err.
    if (box.folder != null && box.accountId != null) {
        repo.syncFolder(box.accountId, box.folder!!)?.let(app::err)
    } else {
        // accountId may be null here and is passed to syncAll as is.
        repo.syncAll(box.accountId)
    }
}
