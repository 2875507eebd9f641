/*
 * Shows two sync option rows: a Wi-Fi-only switch for background checks, and a per-folder message
 * limit chosen from a picker sheet. Both write through app.set, which receives a copy of the
 * settings with one field changed.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Sheet
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.ui.components.SettingRow

@Composable
internal fun ColumnScope.SyncScreenOptionRows(settings: MailSettings, app: AppState) {
    SettingRow("Only on Wi-Fi", "For background checks", checked = settings.wifiOnly, onCheck = { v -> app.set { s -> s.copy(wifiOnly = v) } })
    // Sheet options are keyed by the number as a string, so the current limit is preselected by
    // string match and the picked key is parsed back with toInt; 300 becomes key "300", labelled
    // "Latest 300".
    SettingRow("Messages per folder", right = settings.perFolder.toString(), onClick = {
        val n = listOf(100, 300, 1000, 3000).map { it.toString() to "Latest $it" }
        app.showSheet(Sheet.Pick("Messages per folder", n, settings.perFolder.toString()) { v -> app.set { s -> s.copy(perFolder = v.toInt()) } })
    })
}
