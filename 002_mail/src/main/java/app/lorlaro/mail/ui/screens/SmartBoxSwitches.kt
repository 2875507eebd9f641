/*
 * Passes each smart mailbox in boxTitles, with its icon and visibility, to R, and writes toggles
 * back to hiddenSmart through app.set.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.ui.components.R

@Composable
private fun ColumnScope.SmartBoxSwitches(settings: MailSettings, app: AppState) {
    for ((key, title) in boxTitles) {
        val icon = boxIcons[key]
        // A smart mailbox is shown unless it is listed as hidden
        val checked = key !in settings.hiddenSmart
        R(
            title, icon = icon,
            toggle = checked,
            onToggle = remember(app, key) { {
                // Switching on removes the key from hiddenSmart and switching off adds it, so
                // repeating either change leaves the set the same.
                v: Boolean -> app.set { s -> s.copy(hiddenSmart = if (v) s.hiddenSmart - key else s.hiddenSmart + key) }
            } },
        )
    }
}
