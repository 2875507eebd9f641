/*
 * Adds two settings rows to the enclosing column, each showing one MailSettings flag and writing a
 * changed value back through app.set.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.ui.components.R

@Composable
fun ColumnScope.ComposingReplyRows(settings: MailSettings, app: AppState) {
    // Each callback copies the current settings with only its own field changed, so other settings
    // keep their values.
    R("Quote the original message", checked = settings.quoteReply, onCheckedChange = { app.set { s -> s.copy(quoteReply = it) } })
    R("Quick replies under messages", checked = settings.quickReplies, onCheckedChange = { app.set { s -> s.copy(quickReplies = it) } })
}
