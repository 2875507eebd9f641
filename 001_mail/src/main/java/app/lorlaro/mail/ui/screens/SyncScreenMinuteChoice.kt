/*
 * Shows a single choice of background sync intervals, given in minutes, and saves the picked value
 * into the app settings.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.ui.components.Choice

@Composable
internal fun ColumnScope.SyncScreenMinuteChoice(settings: MailSettings, app: AppState) {
    // Labels follow the value: 0 means no timed check, values under 60 show minutes, 60 shows an
    // hour, and larger values show whole hours, so 180 gives "Every 3 hours".
    val choices = listOf(0, 15, 30, 60, 180).map { m ->
        val label = if (m == 0) "Only when I open the app"
            else if (m < 60) "Every $m minutes"
            else if (m == 60) "Every hour"
            else "Every ${m / 60} hours"
        Triple(m, label, null)
    }
    // The stored settings.syncMinutes marks which option is selected; picking one stores a copy of
    // the settings with only syncMinutes replaced.
    Choice(choices, settings.syncMinutes) { v -> app.set { s -> s.copy(syncMinutes = v) } }
}
