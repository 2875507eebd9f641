/*
 * Binds the loadRemote setting to a switch, reading its state from MailSettings and writing
 * changes through AppState.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.ui.components.R

// "Load remote images automatically" toggle.
private class LoadRemoteImagesRow(private val settings: MailSettings, private val app: AppState) {
    @Composable
    fun ColumnScope.Content() {
        // The update lambda copies the current state and replaces only loadRemote, so other
        // settings keep their values.
        R(
            "Load remote images automatically",
            icon = "image",
            switchOn = settings.loadRemote,
            onSwitch = { v -> app.set { s -> s.copy(loadRemote = v) } },
        )
    }
}
