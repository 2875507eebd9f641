/*
 * Binds three composing flags to rows: each row gets its flag from settings as checked, and its
 * onCheck hands app.set a lambda that copies the settings with only that flag set to the new
 * value.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.ui.components.R

// Behaviour switches for composing.
@Composable
internal fun ColumnScope.ComposingToggles(settings: MailSettings, app: AppState) {
    R("Always Bcc myself",
        checked = settings.bccSelf, onCheck = { v -> app.set { it.copy(bccSelf = v) } })
    R("Warn about missing attachments", "When the message mentions one",
        checked = settings.warnAttachment, onCheck = { v -> app.set { it.copy(warnAttachment = v) } })
    R("Plain text by default",
        checked = settings.plainText, onCheck = { v -> app.set { it.copy(plainText = v) } })
}
