/*
 * Shows an Updates row built from app.updates, then a fixed About row; both open their own
 * screens.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.data.UpdateState
import app.lorlaro.mail.ui.components.R

@Composable
private fun ColumnScope.SettingsUpdatesAboutRows(app: AppState) {
    // The Updates row appears only when app.updates is not null.
    app.updates?.let { u ->
        val s = u.state
        // NeedsPermission and Ready both read "Restart to update", and any state not listed here
        // falls back to "Automatic" or "Manual" from u.automatic.
        R(
            "Updates", icon = "system_update_alt",
            trailing = when (s) {
                is UpdateState.Checking -> "Checking..."
                is UpdateState.Available -> "Version ${s.version} available"
                is UpdateState.Downloading -> "Downloading..."
                is UpdateState.NeedsPermission, is UpdateState.Ready -> "Restart to update"
                is UpdateState.Installing -> "Installing..."
                else -> if (u.automatic) "Automatic" else "Manual"
            },
            to = Screen.Updates,
        )
    }

    // The version shown here is a literal string, not read from app.
    R(
        "About Lorlaro", icon = "info", trailing = "Version 0.5.5",
        to = Screen.About,
    )
}
