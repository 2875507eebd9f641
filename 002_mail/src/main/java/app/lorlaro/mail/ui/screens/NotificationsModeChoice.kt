/*
 * Offers every NotifMode entry as a Choice, with the mode from settings shown as the current one.
 * Picking an entry writes it back through app.set as a copy of the settings.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.data.NotifMode
import app.lorlaro.mail.ui.components.Choice

internal class NotificationsModeChoice(
    private val settings: MailSettings,
    private val app: AppState,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Choice(
            NotifMode.entries.map {
                // Each option is built as (mode, label, extra text). Only NotifMode.Vip gets
                // "Recommended" as its extra text, and every other mode passes null.
                Triple(it, it.label, if (it == NotifMode.Vip) "Recommended" else null)
            },
            settings.notifMode,
            { app.set { m -> m.copy(notifMode = it) } },
        )
    }
}
