/*
 * Builds the settings entries for appearance, notifications, swipe actions, composing, signatures
 * and templates, each leading to its own Screen. The trailing summaries are read from AppState,
 * MailSettings and MailRepo while composing, so they match the current values each time this
 * content is composed.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.ui.components.R as Row
import app.lorlaro.mail.ui.theme.ThemeMode

class AppearanceContent(
    private val app: AppState,
    private val settings: MailSettings,
    private val repo: MailRepo,
) {
    @Composable
    fun ColumnScope.invoke() {
        // The theme is read once; any ThemeMode other than Dark or Light falls to the else branch
        // and shows "System".
        val theme = app.theme
        // Top-level destinations.
        Row(
            "Appearance",
            trailing = when (theme) {
                ThemeMode.Dark -> "Dark"
                ThemeMode.Light -> "Light"
                else -> "System"
            },
            icon = "palette",
            go = Screen.Appearance,
        )
        // The mode label comes first, and ", push" is appended only when push is on.
        Row(
            "Notifications",
            trailing = settings.notifMode.label + if (settings.push) ", push" else "",
            icon = "notifications",
            go = Screen.Notifications,
        )
        Row("Swipe actions", icon = "swipe", go = Screen.Swipe)
        Row("Composing", icon = "edit_note", go = Screen.Composing)
        // The signature count is shown as a plain number, so an empty list reads "0".
        Row(
            "Signatures",
            trailing = repo.signatures.size.toString(),
            icon = "signature",
            go = Screen.Signatures,
        )
        Row(
            "Templates and quick replies",
            icon = "article",
            go = Screen.Templates,
        )
    }
}
