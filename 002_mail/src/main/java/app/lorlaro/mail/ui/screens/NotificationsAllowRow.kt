/*
 * Shows a single status R in the theme's danger color that offers to allow notifications. Clicking
 * it calls app.requestNotifications.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.ui.components.R
import app.lorlaro.mail.ui.theme.Snd

internal class NotificationsAllowRow(
    private val app: AppState,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        R(
            "Allow notifications",
            icon = "notifications_off",
            color = Snd.c.danger,
            status = true,
            onClick = { app.requestNotifications() },
        )
    }
}
