/*
 * Feeds loadRemote to R as its toggle value; onToggle hands app.set a copy of the current settings
 * in which only loadRemote takes the new value.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.ui.components.R

@Composable
fun ColumnScope.LoadRemoteImagesItem(settings: MailSettings, app: AppState) {
    R(
        title = "Load remote images automatically", icon = "image",
        toggle = settings.loadRemote, onToggle = { v -> app.set { it.copy(loadRemote = v) } },
    )
}
