/*
 * Offers the sync interval as a Choice among fixed minute values and saves the picked value to
 * syncMinutes through app.set.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.ui.components.Choice

@Composable
private fun ColumnScope.SyncIntervalChoice(settings: MailSettings, app: AppState) {
    // 0 is labelled as syncing only on open, values under 60 show minutes, 60 shows "Every hour",
    // and larger values are divided by 60, so 180 reads "Every 3 hours".
    val opts = listOf(0, 15, 30, 60, 180).map { m ->
        val label = if (m == 0) "Only when I open the app"
        else if (m < 60) "Every $m minutes"
        else if (m == 60) "Every hour" else "Every ${m / 60} hours"
        Triple(m, label, null)
    }
    Choice(opts, settings.syncMinutes) { v -> app.set { it.copy(syncMinutes = v) } }
}
