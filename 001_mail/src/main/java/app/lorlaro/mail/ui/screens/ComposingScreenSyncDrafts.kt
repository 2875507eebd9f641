/*
 * Builds the drafts-sync toggle row. The checked state is read from the settings passed in. A
 * change is written back through the app state as a copy with syncDrafts replaced, so the row
 * shows the new value only once those settings are updated.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.lorlaro.mail.AppInfo
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.ui.components.R

internal class ComposingScreenSyncDrafts(
    private val settings: MailSettings,
    private val app: AppState,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Keyed on app, so recompositions reuse the same lambda until the AppState instance
        // changes.
        val onChange = remember(app) {
            { v: Boolean ->
                app.set { s -> s.copy(syncDrafts = v) }
                // The toast appears only when syncing is switched off; switching it on just
                // updates state.
                if (!v) app.toast("Drafts stay on this ${AppInfo.device}")
            }
        }
        R(
            "Sync drafts with the server",
            checked = settings.syncDrafts,
            onCheckedChange = onChange,
        )
    }
}
