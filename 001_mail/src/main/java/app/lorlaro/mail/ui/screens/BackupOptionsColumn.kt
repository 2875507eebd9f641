/*
 * Each row's click lambda is remembered against app, scope and repo, so it is rebuilt only when
 * one of them changes. The passphrase row opens the second prompt from inside the first prompt's
 * callback, so backupExport runs only after both entries pass; the other row passes a null
 * passphrase.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.ui.components.R
import kotlinx.coroutines.CoroutineScope

// Two backup rows: one encrypted with a passphrase that has to be typed twice, one without passwords.
@Composable
internal fun ColumnScope.BackupOptionsColumn(
    app: AppState,
    scope: CoroutineScope,
    repo: MailRepo,
) {
    R(
        title = "Back up with passwords",
        sub = "Encrypted with a passphrase",
        chevron = true,
        onClick = remember(app, scope, repo) {
            {
                app.editText(title = "Choose a passphrase", hint = "At least 8 characters", initial = "", kind = "password") { p1 ->
                    if (p1.length < 8) {
                        // A 7-character entry ends here with an error, and the second prompt never
                        // opens.
                        app.err(msg = "Use at least 8 characters.")
                    } else {
                        app.editText(title = "Type it again", hint = "Passphrase", initial = "", kind = "password") { p2 ->
                            if (p2 != p1) {
                                // On a mismatch nothing is exported and the flow ends; a retry
                                // starts again at the first prompt.
                                app.err(msg = "The passphrases don't match.")
                            } else {
                                backupExport(scope = scope, repo = repo, app = app, pp = p1)
                            }
                        }
                    }
                }
            }
        },
    )
    R(
        title = "Back up without passwords",
        chevron = true,
        onClick = remember(scope, repo, app) {
            { backupExport(scope = scope, repo = repo, app = app, pp = null) }
        },
    )
}
