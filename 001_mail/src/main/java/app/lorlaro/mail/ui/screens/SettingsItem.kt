/*
 * Drawer row labelled Settings; a tap pushes the Settings screen with app.push, and it has no
 * long-press action.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen

@Composable
fun LazyItemScope.SettingsItem(app: AppState) {
    DrawerRow(
        name = "Settings",
        icon = "settings",
        onClick = { app.push(Screen.Settings) },
    )
}
