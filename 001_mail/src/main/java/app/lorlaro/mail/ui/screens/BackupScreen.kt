package app.lorlaro.mail.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import app.lorlaro.mail.AppState
import app.lorlaro.mail.ui.theme.Snd

/**
 * Backup to a file and back, and the copy kept in a mailbox: the export rows, the restore row and
 * the mailbox-copy section, each in its group.
 */
@Composable
fun BackupScreen(app: AppState) = Page(app, "Backup and restore") {
    val scope = rememberCoroutineScope()
    val c = Snd.c
    Group { BackupOptionsColumn(app, scope, app.repo) }
    Group { with(RestoreFileContent(c, app, scope)) { invoke() } }
    Group { with(MailboxCopyContent(app.settings, c, app.repo, app, scope)) { invoke() } }
}
