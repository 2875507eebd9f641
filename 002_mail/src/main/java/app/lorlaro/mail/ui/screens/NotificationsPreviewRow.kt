/*
 * Makes two R calls for notification settings: a switch for notifPreview, written back through
 * AppState.set, and a Check frequency entry that navigates to Screen.Sync.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.ui.components.R

// Show subject and preview toggle and the Check frequency row that opens the
// Sync screen.
private class NotificationsPreviewRow(private val settings: MailSettings, private val app: AppState) {
    @Composable
    fun ColumnScope.Content() {
        R("Show subject and preview", switchOn = settings.notifPreview, onSwitch = { v -> app.set { s -> s.copy(notifPreview = v) } })
        // Any syncMinutes of zero or below shows "Manual"; for example, 15 shows "15 min".
        R(
            "Check frequency", navTo = Screen.Sync,
            detail = if (settings.syncMinutes <= 0) "Manual" else "${settings.syncMinutes} min",
        )
    }
}
