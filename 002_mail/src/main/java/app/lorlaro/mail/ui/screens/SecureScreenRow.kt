/*
 * Binds the secureScreen setting to a switch with hint text from AppInfo; changes go through
 * AppState.set as a state copy with only secureScreen replaced.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppInfo
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.ui.components.R

// Toggle that hides the app's content in the app switcher.
private class SecureScreenRow(private val settings: MailSettings, private val app: AppState) {
    @Composable
    fun ColumnScope.Content() {
        // The hint text is read from AppInfo.text each time this content composes.
        val appText = AppInfo.text
        R(
            "Hide content in app switcher",
            hint = appText.secureScreen,
            switchOn = settings.secureScreen,
            onSwitch = { v -> app.set { s -> s.copy(secureScreen = v) } },
        )
    }
}
