/*
 * Binds the markReadOnOpen and darkMessages settings to two R calls. Each call reads the current
 * value from settings, and its onCheck lambda hands app.set a copy of the settings with just that
 * field replaced.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.ui.components.R

// Message display toggles of the Appearance screen.
@Composable
internal fun ColumnScope.AppearanceToggleContent(settings: MailSettings, app: AppState) {
    R(
        "Mark as read when opened",
        checked = settings.markReadOnOpen,
        onCheck = { v: Boolean ->
            app.set { it.copy(markReadOnOpen = v) }
        },
    )
    // Only this call passes a second string after the title, placed positionally.
    R(
        "Dark mode for message content",
        "Applies when the app is dark",
        checked = settings.darkMessages,
        onCheck = { v: Boolean ->
            app.set { it.copy(darkMessages = v) }
        },
    )
}
