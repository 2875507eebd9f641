/*
 * Renders the storage rows of a sync settings screen: the repo's message count, the size of
 * downloaded bodies and attachments, and a row that clears that content. The size comes from a
 * long state owned by the caller. This section reads it on each composition and sets it to zero
 * after clearing.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import app.lorlaro.mail.AppInfo
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.data.humanSize
import app.lorlaro.mail.ui.components.SyncSettingRow
import app.lorlaro.mail.ui.theme.Snd

class SyncStorageSection(
    private val repo: MailRepo,
    private val app: AppState,
    private val bytesState: MutableLongState,
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        run {


        SyncSettingRow(t = "Messages on this ${AppInfo.device}", value = repo.messages.size.toString())
        SyncSettingRow(
            t = "Bodies and attachments",
            // A negative size means it is still being measured
            value = if (bytesState.longValue < 0) "..." else humanSize(bytesState.longValue),
        )
        // After clearing the cache, the shared size is set straight to 0 rather than measured
        // again, and a toast confirms the action.
        SyncSettingRow(
            t = "Clear downloaded content",
            tint = Snd.c.accent,
            onClick = {
                repo.clearCache()
                bytesState.longValue = 0L
                app.toast("Cleared")
            },
        )
        }
    }
}
