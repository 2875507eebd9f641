/*
 * Shows a settings row leading to manual server setup, passing along the email text currently
 * entered.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.ui.components.SettingsItem

/**
 * email.value is read during composition, so a change to it recomposes the row with a new
 * destination.
 */
@Composable
internal fun ColumnScope.AddAccountOtherImapOption(
    email: MutableState<String>
) {
    /* Other IMAP */
    SettingsItem("Other IMAP account", "Enter server settings yourself", "dns", to = Screen.Setup(email = email.value, manual = true))
}
