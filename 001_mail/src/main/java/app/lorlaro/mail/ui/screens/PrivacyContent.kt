/*
 * Adds the privacy entry and, outside Mac, the app lock entry, each summarising one MailSettings
 * flag as its trailing text.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppInfo
import app.lorlaro.mail.Screen
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.ui.components.R as Row

class PrivacyContent(private val settings: MailSettings) {
    @Composable
    fun ColumnScope.invoke() {
        // Privacy settings, summarised by whether remote images load.
        Row(
            "Privacy",
            icon = "shield",
            trailing = if (settings.loadRemote) "Images load" else "Images blocked",
            go = Screen.Privacy,
        )
        // App lock is not offered on Mac.
        if (!AppInfo.mac) {
            // AppInfo.mac decides whether this call happens at all, so on Mac the column holds
            // only the privacy entry.
            Row(
                "App lock",
                icon = "fingerprint",
                trailing = if (settings.appLock) "On" else "Off",
                go = Screen.AppLock,
            )
        }
    }
}
