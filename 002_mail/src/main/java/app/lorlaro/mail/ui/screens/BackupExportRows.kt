/*
 * Two settings rows that start a backup export. The first row asks for a passphrase twice before
 * exporting, and the second exports at once without one. Both rows end in backupExport with the
 * same scope, repo and app. Only the passphrase argument differs between them.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.ui.components.R

import kotlinx.coroutines.CoroutineScope

internal class BackupExportRows(
    private val app: AppState,
    private val scope: CoroutineScope,
    private val repo: MailRepo,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // Both rows remember their click lambda against the same three values, so the lambdas are
        // rebuilt only when app, scope or repo change.
        R(
            label = "Back up with passwords",
            sub = "Encrypted with a passphrase",
            chevron = true,
            onClick =
                remember(app, scope, repo) {
                    {
                        // The second dialog opens only from inside the first one's ok callback, so
                        // the two prompts always run in this order.
                        app.editText(
                            title = "Choose a passphrase",
                            hint = "At least 8 characters",
                            confirmLabel = "password",
                            uri = "",
                            ok = {
                                if (it.length < 8) {
                                    // For example, a seven-character entry like "abc1234" stops
                                    // here with an error, and no export starts.
                                    app.err("Use at least 8 characters.")
                                } else {
                                    // asked twice, to catch a typing mistake
                                    app.editText(
                                        title = "Type it again",
                                        hint = "Passphrase",
                                        confirmLabel = "password",
                                        uri = "",
                                        ok = { again ->
                                            if (again != it) {
                                                app.err("The passphrases don't match.")
                                            } else {
                                                // The first entry, it, is exported, and the repeated
                                                // entry is used only for the comparison. A mismatch
                                                // stops the flow without exporting.
                                                backupExport(scope, repo, app, it)
                                            }
                                        },
                                    )
                                }
                            },
                        )
                    }
                },
        )
        R(
            label = "Back up without passwords",
            chevron = true,
            onClick =
                remember(scope, repo, app) {
                    {
                        // Null goes in the passphrase position, passed by position after the named
                        // arguments, with no dialog shown first.
                        backupExport(
                            scope = scope,
                            repo = repo,
                            app = app,
                            null,
                        )
                    }
                },
        )
    }
}
