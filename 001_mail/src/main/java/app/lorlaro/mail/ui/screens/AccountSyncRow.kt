package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.ui.components.R
import app.lorlaro.mail.ui.theme.SndColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The "Sync now" row of an account: tapping it starts a background sync of account [id] and
 * reports the result. While [syncing], the row shows a spinner and ignores taps.
 */
internal class AccountSyncRow(
    private val syncing: Boolean,
    private val scope: CoroutineScope,
    private val repo: MailRepo,
    private val id: String,
    private val app: AppState,
    private val c: SndColors,
) {
    @Composable
    fun ColumnScope.Show() {
        // Null hides the trailing label when idle.
        val syncText = if (syncing) "Syncing" else null
        val trailing: @Composable () -> Unit = {
            if (syncing) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = c.accent,
                    strokeWidth = 2.dp,
                )
            }
        }
        // Keyed on syncing, so the click handler is rebuilt with the current flag. Without the
        // key, an old lambda would keep seeing a stale value.
        val onClick = remember(syncing, scope, repo, id, app) {
            {
                // A tap during a sync launches nothing, so this row never starts a second sync
                // while one is running.
                if (!syncing) {
                    scope.launch {
                        // Await the fetch so the result is reported from current state.
                        repo.syncInBackground(id).join()
                        // If the account no longer exists, this is null and the row reports "Up to
                        // date".
                        val err = repo.account(id)?.syncError
                        if (err != null) app.err(err) else app.toast("Up to date")
                    }
                }
            }
        }
        R(
            text = "Sync now",
            trailingText = syncText,
            leadingContent = trailing,
            onClick = onClick,
        )
    }
}
