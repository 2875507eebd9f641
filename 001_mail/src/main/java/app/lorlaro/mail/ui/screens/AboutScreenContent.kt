/*
 * Fills the caller's column with a fixed series of R calls, each given a heading, a body text and
 * a third string tag. Only the update-check row depends on state: it appears only when app.updates
 * is set.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppInfo
import app.lorlaro.mail.AppState
import app.lorlaro.mail.ui.components.R

internal class AboutScreenContent(
    private val app: AppState,
) {
    /**
     * This is a ColumnScope extension, so it can only be called from inside a column's content
     * lambda.
     */
    @Composable
    fun ColumnScope.Show() {
        R("No Lorlaro servers for mail", "The app talks directly to your mail provider. There's no account, analytics or tracking.", "cloud_off")
        R(
            "Passwords stay encrypted",
            "Stored with ${AppInfo.text!!.passwordStoreLong}. A Lorlaro backup holds them only if you set a passphrase, and then encrypted.",
            "key",
        )
        // The body text is the data folder value converted with toString().
        R("Mail stays on this ${AppInfo.device}", AppInfo.text!!.dataFolder.toString(), "smartphone")
        R(
            "Contacts stay on this ${AppInfo.device}",
            "Phone contacts are read only if you turn on suggestions, and are never uploaded.",
            "contacts",
        )
        R(
            "Setup lookups",
            "To find server settings, the app may ask autoconfig.thunderbird.net and dns.google about your email domain.",
            "travel_explore",
        )
        // Without updates configured, no row is shown, so the screen never names a host.
        if (app.updates != null) {
            R(
                "Update checks",
                "Lorlaro asks ${app.updates?.host} for a small signed file to see if there's a new version. Nothing about you or your mail is sent.",
                "system_update_alt",
            )
        }
    }
}
