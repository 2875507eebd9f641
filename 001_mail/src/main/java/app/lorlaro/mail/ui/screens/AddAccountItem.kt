/*
 * Drawer row labelled Add account; a tap pushes the AddAccount screen with app.push rather than
 * drawerGo.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen

@Composable
fun LazyItemScope.AddAccountItem(app: AppState) {
    DrawerRow(
        name = "Add account",
        icon = "add",
        onClick = { app.push(Screen.AddAccount) },
    )
}
