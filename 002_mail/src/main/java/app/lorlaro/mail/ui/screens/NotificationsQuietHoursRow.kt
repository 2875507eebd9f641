/*
 * Binds the quietHours setting to an R switch. The stored value sets the switch, and each toggle
 * saves a copy of the settings with the new value through app.set.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.ui.components.R

internal class NotificationsQuietHoursRow(
    private val settings: MailSettings,
    private val app: AppState,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        R("Quiet hours", icon = "bedtime", on = settings.quietHours, onSwitch = { v -> app.set { it.copy(quietHours = v) } })
    }
}
