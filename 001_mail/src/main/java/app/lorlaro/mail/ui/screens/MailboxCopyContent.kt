package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import app.lorlaro.mail.AppInfo
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Sheet
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.ui.Fmt
import app.lorlaro.mail.ui.components.R
import app.lorlaro.mail.ui.theme.SndColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The backup's "save a copy in your mailbox" section.
//
// It reads which account already holds the copy, offers **Save again** or
// **Save a copy in your mailbox**, and **Remove the copy** only when there
// is a copy.
internal class MailboxCopyContent(
    private val settings: MailSettings,
    private val colors: SndColors,
    private val repo: MailRepo,
    private val app: AppState,
    private val scope: CoroutineScope,
) {
@Composable
fun ColumnScope.invoke() {

            // The copy's account is stored by e-mail address, matched without regard to case.
            val saved = settings.mailboxCopyAccount.ifBlank { null }
                ?.let { id -> repo.accounts.firstOrNull { it.email.equals(id, true) } }
            // The stored address is matched against the current accounts, so a copy whose account
            // was removed shows no summary, no Remove, and the plain save title.
            if (saved != null) {
                R("Saved in ${saved.email}", "Last saved ${Fmt.when_(settings.mailboxCopyAt)}", null)
            }
            // With no accounts it stops at an error. An existing copy, or a single account, is
            // saved without asking. Otherwise a picker opens with the copy's account or the
            // default preselected. The first account is used if neither exists.
            R(
                title = if (saved != null) "Save again" else "Save a copy in your mailbox",
                accent = colors.accent, weight = 600,
                onClick = {
                if (repo.accounts.isEmpty()) { app.err("Add an account first."); return@R }
                val target = saved?.id ?: repo.defaultAccount()?.id
                if (repo.accounts.size == 1 || saved != null) startBackup(target ?: repo.accounts.first().id)
                else app.showSheet(Sheet.Pick("Keep it in which account?", repo.accounts.map { it.id to it.email }, target) { startBackup(it) })
            })
            if (saved != null) {
                R("Remove the copy", danger = true, onClick = {
                    app.showSheet(Sheet.Confirm("Remove the copy?",
                        "Deletes the Lorlaro folder in ${saved.email}.", "Remove",
                    ) { scope.launch { removeBackupCopy(repo, saved, app) } })
                })
            }
}

// Asks for a passphrase twice, then saves the copy in the given account.
private fun startBackup(acct: String) = app.editText("Choose a passphrase",
    "At least 8 characters. You'll need it on the new ${AppInfo.device}.",
    "", kind = "password",
) { pass ->
    if (pass.length < 8) { app.err("Use at least 8 characters."); return@editText }
    // Only the first entry is length-checked. A mismatch ends the flow, so both entries must be
    // typed again.
    app.editText("Type it again", "Passphrase", "", kind = "password") { again ->
        if (again != pass) { app.err("The passphrases don't match."); return@editText }
        // Runs in the section's scope, outside the dialog callback.
        scope.launch { saveBackupCopy(app, repo, acct, pass) }
    }
}
}
