/*
 * Lays out two settings rows whose checked state comes from MailSettings; each onCheck writes the
 * new Boolean back through app.set, copying the settings with only that one field changed.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.ui.components.R

@Composable
internal fun ColumnScope.AppearanceRowsContent(
    state: MailSettings,
    app: AppState,
) {
    R(
        "Mark as read when opened",
        check = state.markReadOnOpen,
        onCheck = { v -> app.set { it.copy(markReadOnOpen = v) } },
    )
    // The description states a condition, but this callback stores darkMessages regardless of the
    // app's theme.
    R(
        "Dark mode for message content",
        desc = "Applies when the app is dark",
        check = state.darkMessages,
        onCheck = { v -> app.set { it.copy(darkMessages = v) } },
    )
}
