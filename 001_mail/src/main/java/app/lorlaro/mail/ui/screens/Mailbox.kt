package app.lorlaro.mail.ui.screens

import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.data.FolderRole
import app.lorlaro.mail.data.Message

/**
 * The messages of one mailbox, unsorted: an account's folder ([Screen.Inbox.folder]; null is
 * its inbox), or a smart box ("all", "flagged", "followup", "snoozed") over every account.
 * Snoozed mail stays out of the inboxes until it is due; "All Inboxes" holds the accounts that
 * are included in it. Reads the repo's snapshot lists, so a composable that calls it follows
 * every change.
 */
fun mailbox(app: AppState, box: Screen.Inbox): List<Message> {
    val repo = app.repo
    val acct = box.accountId
    if (acct != null) {
        val path = box.folder ?: repo.inboxPath(acct)
        val inbox = path == repo.inboxPath(acct)
        // Sent mail shows its local copy until the server's copy has arrived.
        val local = repo.sentCopies.filter { it.accountId == acct && it.folder == path }
        return repo.messages.filter { it.accountId == acct && it.folder == path && !(inbox && repo.isSnoozed(it)) } + local
    }
    // Trash and Junk never count towards a smart box.
    val binned = repo.folders.filter { it.role == FolderRole.Trash || it.role == FolderRole.Junk }
        .map { it.accountId to it.path }.toSet()
    val live = repo.messages.filter { (it.accountId to it.folder) !in binned }
    return when (box.box) {
        "snoozed" -> live.filter { repo.isSnoozed(it) }
        "flagged" -> live.filter { it.flagged }
        "followup" -> live.filter { it.followUp != null }
        else -> {
            val inboxes = repo.accounts.filter { it.includeInAll }.associate { it.id to repo.inboxPath(it.id) }
            live.filter { inboxes[it.accountId] == it.folder && !repo.isSnoozed(it) }
        }
    }
}
