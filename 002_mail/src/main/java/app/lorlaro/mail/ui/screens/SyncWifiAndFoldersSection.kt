/*
 * Renders two sync settings rows: a Wi-Fi-only switch for background checks, and a limit on
 * messages per folder that is picked from a sheet. Both rows show values from the settings passed
 * in. They save changes through app.set by copying the settings with one field changed.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Sheet
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.ui.components.SyncSettingRow

class SyncWifiAndFoldersSection(
    private val settings: MailSettings,
    private val app: AppState,
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        run {


        SyncSettingRow(
            t = "Only on Wi-Fi",
            sub = "For background checks",
            onChange = { v -> app.set { it.copy(wifiOnly = v) } },
            on = settings.wifiOnly,
        )
        // The choices are 100, 300, 1000 and 3000. Each key is the number as a string, with a
        // label such as "Latest 300", and the picked key is parsed back with toInt.
        SyncSettingRow(
            t = "Messages per folder",
            value = settings.perFolder.toString(),
            onClick = {
                app.showSheet(
                    Sheet.Pick(
                        "Messages per folder",
                        listOf(100, 300, 1000, 3000).map { it.toString() to "Latest $it" },
                        settings.perFolder.toString(),
                    ) { v -> app.set { it.copy(perFolder = v.toInt()) } },
                )
            },
        )
        }
    }
}
