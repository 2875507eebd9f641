package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Sheet
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.ui.components.R

/** The notification sound row: Default, a chosen sound, or Silent. Opens the sound picker. */
@Composable
fun ColumnScope.NotificationSoundItem(settings: MailSettings, app: AppState) {
    // Any value other than the two markers shows the stored sound name, or "Custom" when that name
    // is blank.
    val summary = when (settings.notifSound) {
        "" -> "Default"
        "none" -> "Silent"
        else -> settings.notifSoundName.ifBlank { "Custom" }
    }
    R(
        title = "Notification sound", value = summary, chevron = true,
        onClick = { app.showSheet(Sheet.MailSound) },
    )
}
