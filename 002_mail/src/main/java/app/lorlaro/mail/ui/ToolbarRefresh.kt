package app.lorlaro.mail.ui

import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.data.MailRepo

import kotlinx.coroutines.CoroutineScope

/**
 * Toolbar refresh. With a folder open it resyncs that folder and reports a failure;
 * otherwise it falls back to a full sync for the box's account.
 */
internal class ToolbarRefresh(
    private val box: Screen.Inbox,
    private val repo: MailRepo,
    private val app: AppState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val folder = box.folder
        val account = box.accountId
        // Both ids must be present to target one folder; a missing account also falls back to a
        // full sync, passing that null account on.
        if (folder != null && account != null) {
            // A non-null result from syncFolder is treated as a failure and reported; null means
            // nothing is shown.
            repo.syncFolder(account, folder)?.let { app.err(it) }
        } else {
            repo.syncAll(account)
        }
    }
}
