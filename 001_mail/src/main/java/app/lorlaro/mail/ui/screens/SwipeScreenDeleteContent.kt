/*
 * Shows one switch bound to settings.confirmDelete; flipping it copies the settings with the new
 * value through app.set.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.ui.components.R

internal class SwipeScreenDeleteContent(
    private val settings: MailSettings,
    private val app: AppState,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) = with(scope) {
        // Keyed on app alone, so the callback is rebuilt only when app changes, since it reads
        // nothing from settings.
        val onConfirmDeleteChange = remember(app) { { v: Boolean -> app.set { s -> s.copy(confirmDelete = v) }; Unit } }
        R("Ask before deleting", on = settings.confirmDelete, onCheckedChange = onConfirmDeleteChange)
    }
}
