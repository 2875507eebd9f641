/*
 * Composable column content that calls R with a title, subtitle, icon name and click handler,
 * marked as the first entry.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.ui.components.R

@Composable
fun ColumnScope.OpenEntraAdminCenterContent(app: AppState) {
    // The click handler passes the Entra registered-applications address to app.openUrl and does
    // nothing else.
    R(
        title = "Open Microsoft Entra admin center",
        subtitle = "entra.microsoft.com",
        iconName = "open_in_new",
        isFirst = true,
        onClick = { app.openUrl("https://entra.microsoft.com/#view/Microsoft_AAD_RegisteredApps/ApplicationsListBlade") },
    )
}
