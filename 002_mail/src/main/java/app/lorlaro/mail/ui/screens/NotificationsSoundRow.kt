/*
 * Shows the notification sound as a status R, with value text taken from the settings. Clicking it
 * opens the Sheet.MailSound sheet.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Sheet
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.ui.components.R

internal class NotificationsSoundRow(
    private val settings: MailSettings,
    private val app: AppState,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        R(
            "Notification sound",
            status = true,
            value = when {
                // The branches are checked in order. An empty notifSound shows "Default" and
                // "none" shows "Silent". Any other value shows notifSoundName, or "Custom" when
                // that name is blank, so a set sound with a blank name shows "Custom".
                settings.notifSound == "" -> "Default"
                settings.notifSound == "none" -> "Silent"
                else -> settings.notifSoundName.ifBlank { "Custom" }
            },
            onClick = { app.showSheet(Sheet.MailSound) },
        )
    }
}
