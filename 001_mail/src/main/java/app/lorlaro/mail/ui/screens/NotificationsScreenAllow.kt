/*
 * Renders a single danger-coloured row. Clicking it calls requestNotifications on the app state.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.lorlaro.mail.AppState
import app.lorlaro.mail.ui.components.R
import app.lorlaro.mail.ui.theme.Snd

internal class NotificationsScreenAllow(
    private val app: AppState,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Remembered per AppState, so recomposition keeps the same click handler.
        val onClick = remember(app) { { app.requestNotifications() } }
        R(
            "Allow notifications",
            icon = "notifications_off",
            color = Snd.c.danger,
            enabled = true,
            onClick = onClick,
        )
    }
}
