/*
 * Builds the Updates and About entries of Settings and turns the current update state into a short
 * status label. The Updates entry appears only when app.updates is non-null, while About always
 * shows, with the app version.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppInfo
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.data.UpdateState
import app.lorlaro.mail.ui.components.R

/**
 * The Updates / About sections of Settings.
 */
internal class SettingsScreenUpdatesAboutContent(private val app: AppState) {
    @Composable
    operator fun invoke(scope: ColumnScope) = with(scope) {
        val updates = app.updates
        if (updates != null) {
            val u = updates.state
            // Progress states are checked before the automatic flag, and Ready and NeedsPermission
            // share one label. Only when no listed state matches does the label fall back to
            // Automatic or Manual, depending on updates.automatic.
            val how = when {
                u is UpdateState.Available -> "Version ${u.version} available"
                u is UpdateState.Downloading -> "Downloading..."
                u is UpdateState.Ready || u is UpdateState.NeedsPermission -> "Restart to update"
                u is UpdateState.Installing -> "Installing..."
                u is UpdateState.Checking -> "Checking..."
                updates.automatic -> "Automatic"
                else -> "Manual"
            }
            R("Updates", icon = "system_update_alt", value = how, nav = Screen.Updates)
        }
        R("About Lorlaro", icon = "info", value = "Version ${AppInfo.versionName}", nav = Screen.About)
    }
}
