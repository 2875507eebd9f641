/*
 * Draws three navigation rows for sign-in setup, sync and backup; only the sync row derives its
 * trailing text from settings.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.Screen
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.ui.components.R

@Composable
private fun ColumnScope.SettingsSyncRows(settings: MailSettings) {
    R(
        "Google and Microsoft sign-in", icon = "key",
        trailing = "Beta",
        to = Screen.OAuthSetup,
    )
    // A syncMinutes of zero or less reads "Manual"; 15 reads "Every 15 min".
    R(
        "Sync and storage", icon = "sync",
        trailing = if (settings.syncMinutes <= 0) "Manual" else "Every ${settings.syncMinutes} min",
        to = Screen.Sync,
    )
    R(
        "Backup and restore", icon = "settings_backup_restore",
        to = Screen.Backup,
    )
}
