/*
 * Emits two R calls: one toggling notifPreview, saved through app.set as a settings copy, and one
 * showing the check frequency with Screen.Sync as its target.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.ui.components.R

@Composable
fun ColumnScope.NotificationPreviewItem(settings: MailSettings, app: AppState) {
    R(
        title = "Show subject and preview",
        toggle = settings.notifPreview, onToggle = { v -> app.set { it.copy(notifPreview = v) } },
    )
    // Zero or negative syncMinutes shows "Manual"; 15 shows "15 min".
    val frequency = if (settings.syncMinutes <= 0) "Manual" else "${settings.syncMinutes} min"
    R(
        title = "Check frequency", value = frequency,
        screen = Screen.Sync,
    )
}
