/*
 * Displays the attachment save folder and lets the user pick a new one, go back to the default, or
 * open it through AppState.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.ui.components.R

// A blank attachDir means attachments are saved to the Downloads folder.
@Composable
fun ColumnScope.ComposingScreenAttachDirSection(settings: MailSettings, app: AppState) {
  R("Save to", if (settings.attachDir.isBlank()) "Downloads folder" else settings.attachDir, action = if (settings.attachDir.isBlank()) "Change" else "Change") {
    // A blank path from the picker leaves attachDir unchanged.
    app.pickAttachDir { p -> if (p.isNotBlank()) app.set { it.copy(attachDir = p) } }
  }
  // Offered only when a custom folder is set; clearing it restores the default.
  if (settings.attachDir.isNotBlank()) {
    R("Use the Downloads folder again") { app.set { it.copy(attachDir = "") } }
  }
  R("Open that folder") { app.openAttachDir() }
}
