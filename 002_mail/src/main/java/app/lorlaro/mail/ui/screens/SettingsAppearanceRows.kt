/*
 * Lists six navigation rows for appearance and composing settings, each opening its Screen through
 * to. Some rows add a short trailing summary read from app, settings or repo each time they
 * compose.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.ui.components.R
import app.lorlaro.mail.ui.theme.ThemeMode

@Composable
private fun ColumnScope.SettingsAppearanceRows(app: AppState, settings: MailSettings, repo: MailRepo) {
    // Any mode other than Dark or Light, including a system-following one, is labelled "System".
    val themeLabel = when (app.theme) {
        ThemeMode.Dark -> "Dark"
        ThemeMode.Light -> "Light"
        else -> "System"
    }
    R(
        "Appearance", icon = "palette",
        trailing = themeLabel, to = Screen.Appearance,
    )
    // With push on, ", push" is appended to the mode's label; with it off, the label shows alone.
    R(
        "Notifications", icon = "notifications",
        trailing = settings.notifMode.label + if (settings.push) ", push" else "",
        to = Screen.Notifications,
    )
    R(
        "Swipe actions", icon = "swipe",
        to = Screen.Swipe,
    )
    R(
        "Composing", icon = "edit_note",
        to = Screen.Composing,
    )
    // The trailing text is the raw signature count, so an empty list shows "0".
    R(
        "Signatures", icon = "signature",
        trailing = repo.signatures.size.toString(),
        to = Screen.Signatures,
    )
    R(
        "Templates and quick replies", icon = "article",
        to = Screen.Templates,
    )
}
