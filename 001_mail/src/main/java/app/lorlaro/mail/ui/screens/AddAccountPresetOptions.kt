/*
 * Renders one tappable row per hosted-provider preset, each with its own accent color, and opens a
 * setup screen preset to that provider when tapped.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.ui.components.SettingsItem

@Composable
internal fun ColumnScope.AddAccountPresetOptions(
    app: AppState,
    email: MutableState<String>
) {
    // List order sets row order, and the first element is the preset id given to both Setup and
    // AccountRowContent.
    for ((preset, label, color) in listOf(
        Triple("icloud", "iCloud Mail", Color(0xFF2072D5)),
        Triple("ox", "OX App Suite", Color(0xFF2E7D6F)),
        Triple("zoho", "Zoho Mail", Color(0xFFE42527)),
    )) {
        // remember is keyed on app and preset, not email, so the handler stays stable yet reads
        // email.value when tapped; text without '@' is sent as an empty email.
        SettingsItem(label, if (preset == "icloud") "Includes your aliases and custom domains" else null, chevron = true, onClick = remember(app, preset) {
            { app.push(Screen.Setup(email = if (email.value.contains('@')) email.value else "", provider = preset)) }
        }, content = { AccountRowContent(color, preset) })
    }
}
