/*
 * Draws three switch rows for sending options; each reads one flag from settings and, on toggle,
 * passes app.set a copy with only that flag replaced.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.ui.components.R

@Composable
fun ColumnScope.ComposingSendRows(settings: MailSettings, app: AppState) {
    // The new checked value arrives as it, and s is whatever app.set passes in, not the settings
    // parameter.
    R("Always Bcc myself", checked = settings.bccSelf, onCheckedChange = { app.set { s -> s.copy(bccSelf = it) } })
    // Unlike the other rows here, this one passes a second text argument after the title.
    R(
        "Warn about missing attachments", "When the message mentions one",
        checked = settings.warnAttachment,
        onCheckedChange = { app.set { s -> s.copy(warnAttachment = it) } }
    )
    R("Plain text by default", checked = settings.plainText, onCheckedChange = { app.set { s -> s.copy(plainText = it) } })
}
