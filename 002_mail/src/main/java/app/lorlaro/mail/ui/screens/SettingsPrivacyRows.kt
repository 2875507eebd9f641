/*
 * Shows the Privacy row and, unless AppInfo.mac is true, the App lock row; each turns one settings
 * boolean into its trailing text and opens its own screen.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppInfo
import app.lorlaro.mail.Screen
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.ui.components.R

@Composable
private fun ColumnScope.SettingsPrivacyRows(settings: MailSettings) {
    // loadRemote true reads "Images load" and false reads "Images blocked".
    R(
        "Privacy", icon = "shield",
        trailing = if (settings.loadRemote) "Images load" else "Images blocked",
        to = Screen.Privacy,
    )

    // The App lock row is left out entirely when AppInfo.mac is true.
    if (!AppInfo.mac) {
        R(
            "App lock", icon = "fingerprint",
            trailing = if (settings.appLock) "On" else "Off",
            to = Screen.AppLock,
        )
    }
}
