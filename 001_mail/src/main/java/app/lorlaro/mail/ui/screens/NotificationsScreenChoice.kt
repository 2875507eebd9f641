/*
 * Offers every NotifMode as a choice and marks the current one from settings. Picking a mode
 * writes a settings copy with notifMode replaced through the app state.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.data.NotifMode
import app.lorlaro.mail.ui.components.Choice

internal class NotificationsScreenChoice(
    private val settings: MailSettings,
    private val app: AppState,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Each mode becomes a triple of the mode, its label and a hint; only Vip gets
        // "Recommended", all others get null.
        val list = NotifMode.entries.map { m ->
            Triple(m, m.label, if (m == NotifMode.Vip) "Recommended" else null)
        }
        val notifMode = settings.notifMode
        // The chosen mode arrives as the argument, so the lambda only needs to be rebuilt when app
        // changes.
        val onChange = remember(app) { { mode: NotifMode -> app.set { s -> s.copy(notifMode = mode) } } }
        Choice(list, notifMode, onChange)
    }
}
