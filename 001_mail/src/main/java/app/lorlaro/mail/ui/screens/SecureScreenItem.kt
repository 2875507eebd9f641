/*
 * Feeds secureScreen to R as its toggle value and saves each change through app.set as a settings
 * copy.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppInfo
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.ui.components.R

@Composable
fun ColumnScope.SecureScreenItem(settings: MailSettings, app: AppState) {
    // AppInfo.text must be set before this composes, since the !! throws on null.
    R(
        title = "Hide content in app switcher", subtitle = AppInfo.text!!.secureScreen,
        toggle = settings.secureScreen, onToggle = { v -> app.set { it.copy(secureScreen = v) } },
    )
}
