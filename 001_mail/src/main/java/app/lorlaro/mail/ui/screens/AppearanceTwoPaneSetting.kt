/*
 * Adds a single toggle row for side-by-side layout, reading twoPane from settings and passing
 * app.set a settings copy with only twoPane changed.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.ui.components.R

class AppearanceTwoPaneSetting(private val settings: MailSettings, private val app: AppState) {
    @Composable
    operator fun ColumnScope.invoke(){
    // The handler is keyed only on app because it reads nothing from settings.
    R(
        title = "Side-by-side reading",
        subtitle = "Folders, the message list and the message side by side. Off: one page " +
                "at a time, like on a phone",
        checked = settings.twoPane,
        onCheckedChange = remember(app) { { v -> app.set { it.copy(twoPane = v) } } }
    )
    }
}
