/*
 * Shows the app-lock toggle and, only while lock is on and allowed, a picker for the delay before
 * locking. Both rows save through app.set with a copied settings object. When can is false the
 * toggle shows as off, and turning it on reports an error instead of saving.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.lorlaro.mail.AppInfo
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Sheet
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.ui.components.SettingsItem

@Composable
internal fun ColumnScope.AppLockScreenRequireUnlockSection(
    settings: MailSettings,
    can: Boolean,
    app: AppState
) {
    /* Require unlock gate */
    SettingsItem("Require unlock", switch = settings.appLock && can, onToggle = remember(app, can) {
        { v -> if (can) app.set { it.copy(appLock = v) } else app.err(AppInfo.text!!.lockSetupShort.toString()) }
    })

    /* Lock-after delay (only relevant once the gate is on) */
    if (settings.appLock && can) {
        val grace = settings.lockAfterSec
        // Other values are shown in whole minutes by integer division, so 900 gives "15 minutes".
        val graceLabel = when (grace) { 0 -> "Immediately"; 60 -> "1 minute"; 300 -> "5 minutes"; else -> "${grace / 60} minutes" }
        // Keyed on settings so the handler is rebuilt when settings change; otherwise the sheet
        // would preselect a stale lockAfterSec.
        SettingsItem("Lock after", detail = graceLabel, onClick = remember(app, settings) {
            {
                // Options are second counts stored as strings, and the picked string is parsed
                // back with toInt before saving.
                app.showSheet(Sheet.Pick("Lock after", listOf(
                    "0" to "Immediately", "60" to "1 minute",
                    "300" to "5 minutes", "900" to "15 minutes",
                ), settings.lockAfterSec.toString()) { v ->
                    app.set { it.copy(lockAfterSec = v.toInt()) }
                })
            }
        })
    }
}
