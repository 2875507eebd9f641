/*
 * Adds one settings row that shows and updates the draft-sync flag in MailSettings through
 * app.set.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppInfo
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.ui.components.R

@Composable
fun ColumnScope.ComposingSyncDraftsRow(settings: MailSettings, app: AppState) {
    // Turning sync off also shows a toast naming AppInfo.device, while turning it on only updates
    // the flag.
    R("Sync drafts with the server", checked = settings.syncDrafts, onCheckedChange = {
        app.set { s -> s.copy(syncDrafts = it) }
        if (!it) app.toast("Drafts stay on this ${AppInfo.device}")
    })
}
