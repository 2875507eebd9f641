package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.ui.components.R
import app.lorlaro.mail.ui.theme.SndColors

/**
 * The "Sync now" row: shows a spinner while syncing, and starts a sync on tap
 * unless one is already running.
 */
@Composable
private fun ColumnScope.AccountSyncRow(
    syncing: Boolean,
    scope: CoroutineScope,
    repo: MailRepo,
    id: String,
    app: AppState,
    c: SndColors,
) {
    // Keyed on syncing so the lambda is rebuilt when the flag flips; a remembered copy would keep
    // the old value.
    val sync = remember(syncing, scope, repo, id, app) {
        {
            // A tap while syncing does nothing.
            if (!syncing) {
                scope.launch { syncNow(repo, id, app) }
                // Ends the branch with Unit so the block does not yield the launched Job.
                Unit
            }
        }
    }
    R(
        t = "Sync now",
        trailingText = if (syncing) "Syncing" else null,
        leading = { SyncIndicator(syncing, c) },
        onClick = sync,
    )
}
