package app.lorlaro.mail.ui.screens

import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailRepo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Writes a backup sealed with [pp] (null: without passwords) to a file and offers to save it. */
internal fun backupExport(scope: CoroutineScope, repo: MailRepo, app: AppState, pp: String?) {
    scope.launch {
        runCatching { exportBackupFile(app, repo.backup(pp)) }
            .onSuccess { app.saveFileAs(it, "application/json") }
            .onFailure { app.err(it.message ?: "Couldn't back up.") }
    }
}
