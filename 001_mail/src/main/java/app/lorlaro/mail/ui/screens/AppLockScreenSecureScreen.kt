/*
 * Shows a switch bound to settings.secureScreen that saves each new value through app.set, with
 * its subtitle taken from the shared text resources.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.lorlaro.mail.AppInfo
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.ui.components.SettingsItem

@Composable
internal fun ColumnScope.AppLockScreenSecureScreenSection(
    settings: MailSettings,
    app: AppState
) {
    // AppInfo.text must already be set, because !! throws if it is null.
    val t = AppInfo.text!!
    val secureTitle = t.secureScreen
    /* Platform-specific description of the secure-screen behaviour. */
    SettingsItem("Hide content in app switcher", secureTitle, switch = settings.secureScreen,
        onToggle = remember(app) { { v -> app.set { it.copy(secureScreen = v) } } })
}
