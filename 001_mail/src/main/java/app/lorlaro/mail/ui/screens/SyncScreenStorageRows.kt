/*
 * Shows local storage rows: how many messages are stored, how much space downloaded bodies and
 * attachments take, and an action that clears that content. The caller owns the bytes state; this
 * code reads it for display and resets it after clearing.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import app.lorlaro.mail.AppInfo
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.data.humanSize
import app.lorlaro.mail.ui.components.SettingRow
import app.lorlaro.mail.ui.theme.Snd

@Composable
internal fun ColumnScope.SyncScreenStorageRows(repo: MailRepo, app: AppState, bytes: MutableLongState) {
    SettingRow("Messages on this ${AppInfo.device}", right = repo.messages.size.toString())
    // A negative size means the storage size is still being computed
    SettingRow("Bodies and attachments", right = if (bytes.longValue < 0) "..." else humanSize(bytes.longValue))
    // Setting bytes to 0 right after clearCache makes the size row show the empty size at once,
    // without measuring storage again.
    SettingRow("Clear downloaded content", color = Snd.c.accent, onClick = {
        repo.clearCache(); bytes.longValue = 0L; app.toast("Cleared")
    })
}
