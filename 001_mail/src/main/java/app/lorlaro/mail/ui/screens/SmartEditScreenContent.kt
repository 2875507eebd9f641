/*
 * Lists every smart box from boxTitles with a toggle. A box counts as shown unless it is in
 * settings.hiddenSmart, and toggling writes the new hidden set back through app.set.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.ui.components.R

/** Choose which smart boxes are shown. */
internal class SmartEditScreenContent(
    private val settings: MailSettings,
    private val app: AppState,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) = with(scope) {
        boxTitles.forEach { (b, title) ->
            val icon = boxIcons[b]
            val on = b !in settings.hiddenSmart
            // Turning on removes the box from hiddenSmart and turning off adds it. Keying on app
            // and b keeps one callback per box across recompositions.
            val onCheckedChange = remember(app, b) { { v: Boolean -> app.set { it.copy(hiddenSmart = if (v) it.hiddenSmart - b else it.hiddenSmart + b) }; Unit } }
            R(title, icon = icon, on = on, onCheckedChange = onCheckedChange)
        }
    }
}
