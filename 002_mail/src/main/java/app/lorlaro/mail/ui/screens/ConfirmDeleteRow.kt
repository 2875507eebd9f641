/*
 * Binds the confirmDelete setting to R under the label "Ask before deleting": the current flag
 * goes in as checked, and onChange stores each new value through app.set.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.ui.components.R

@Composable
private fun ColumnScope.ConfirmDeleteRow(settings: MailSettings, app: AppState) {
    R("Ask before deleting", checked = settings.confirmDelete, onChange = { v -> app.set { it.copy(confirmDelete = v) } })
}
