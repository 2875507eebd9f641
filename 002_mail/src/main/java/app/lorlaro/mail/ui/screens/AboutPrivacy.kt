/*
 * Lists privacy statements by calling R once per statement with a title t, a description d and an
 * icon name. Five calls always run in the order written; a sixth runs only when app.updates is
 * set.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppInfo
import app.lorlaro.mail.AppState
import app.lorlaro.mail.ui.components.R

/**
 * The ColumnScope receiver means this can only be called inside a column's content.
 */
@Composable
private fun ColumnScope.AboutPrivacy(app: AppState) {
    R(
        t = "No Lorlaro servers for mail",
        d = "The app talks directly to your mail provider. There's no account, analytics or tracking.",
        icon = "cloud_off",
    )
    R(
        t = "Passwords stay encrypted",
        d = "Stored with ${AppInfo.text.passwordStoreLong}. A Lorlaro backup holds them only if you set a passphrase, and then encrypted.",
        icon = "key",
    )
    // The title ends with AppInfo.device, as does the contacts title below.
    R(
        t = "Mail stays on this ${AppInfo.device}",
        d = AppInfo.text.dataFolder,
        icon = "smartphone",
    )
    R(
        t = "Contacts stay on this ${AppInfo.device}",
        d = "Phone contacts are read only if you turn on suggestions, and are never uploaded.",
        icon = "contacts",
    )
    // The two literals join with + into one unbroken host name in the description.
    R(
        t = "Setup lookups",
        d = "To find server settings, the app may ask autoconfig.thunderbird.net and dns." +
                "google about your email domain.",
        icon = "travel_explore",
    )
    // This row appears only when app.updates is non-null, and the host shown is read from that
    // same value.
    if (app.updates != null) R(
        t = "Update checks",
        d = "Lorlaro asks ${app.updates?.host} for a small signed file to see if there's a " +
                "new version. Nothing about you or your mail is sent.",
        icon = "system_update_alt",
    )
}
