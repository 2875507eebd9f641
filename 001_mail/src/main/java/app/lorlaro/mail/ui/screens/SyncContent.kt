package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.Screen
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.ui.components.R as Row

/**
 * Sync interval summary: a syncMinutes of zero or below reads "Manual", and 15 reads "Every 15
 * min".
 */
class SyncContent(private val settings: MailSettings) {
    @Composable
    fun ColumnScope.invoke() {
        // Google and Microsoft sign-in setup.
        Row(
            "Google and Microsoft sign-in",
            icon = "key",
            trailing = "Beta",
            go = Screen.OAuthSetup,
        )
        // How often mail is fetched; "Manual" when periodic sync is off.
        Row(
            "Sync and storage",
            icon = "sync",
            trailing = if (settings.syncMinutes <= 0) "Manual" else "Every ${settings.syncMinutes} min",
            go = Screen.Sync,
        )
        // Backup and restore.
        Row(
            "Backup and restore",
            icon = "settings_backup_restore",
            go = Screen.Backup,
        )
    }
}
