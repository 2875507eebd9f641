/*
 * Feeds quietHours to R as its toggle value; onToggle passes app.set a copy of the current
 * settings where only quietHours changes.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.ui.components.R

@Composable
fun ColumnScope.QuietHoursItem(settings: MailSettings, app: AppState) {
    R(
        title = "Quiet hours", icon = "bedtime",
        toggle = settings.quietHours, onToggle = { v -> app.set { it.copy(quietHours = v) } },
    )
}
