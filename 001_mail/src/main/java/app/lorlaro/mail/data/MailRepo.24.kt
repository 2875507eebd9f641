package app.lorlaro.mail.data

import androidx.compose.runtime.mutableStateListOf
import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MailRepo {

    companion object {
        /** Standard reply templates — the first two are the built-in examples. */
        val DefaultTemplates: List<Template> = listOf(
            Template(
                id = "tmpl-examples",
                name = "Examples · feature tour",
                subject = "New-campaign notification",
                body = "Hey team,\n\nQuick heads-up: we're running a new campaign next Cruise Month, and I'd like all the sales reps properly briefed on it — the angle, the inventory we want to move, and what we need out of the month by EOM-ish.\n\nIt's going to be a busy five weeks, but the payoff is real. As usual, holler if anything is fuzzy. I'll follow this up with scheduling some training if needed.\n\nAlex",
                swipeAction = SwipeAction.SendBack,
                docs = listOf(Doc("New campaign - cruise month.pdf", "example-docs/New campaign - cruise month.pdf"))
            ),
            Template(
                id = "tmpl-sheet",
                name = "Examples · $100 off",
                subject = "Deal for you",
                body = "Sweet discount on for you today!\n\nSpecial: $100 off OneNote.\n\nAs customers have been reporting, they absolutely love it! We try to not advertise in order to keep prices down, so we're putting this on for you, loyal customers.\n\nGo for it!\nSam\nsales@shop.example",
                swipeAction = SwipeAction.PullBack,
                docs = listOf(Doc("Pricing - $100 off.xlsm", "example-docs/Pricing - $100 off.xlsm"))
            ),
            // ── Handy fillable templates: recipe / guide / prompt ──────────────
            Template(
                id = "tmpl-recipe",
                name = "Recipe",
                subject = "{recipe name} — {yield}",
                body = "Serves/makes: {yield}\nPrep: {prep} · Cook: {cook}\n\nINGREDIENTS\n{ingredients — one per line, \"amount · item\"}\n\nDIRECTIONS\n1. {step}\n2. {step}\n3. {step}\n\n{serving tips / storage / variations}"
            ),
            Template(
                id = "tmpl-guide",
                name = "How-to Guide",
                subject = "How to {do the thing}",
                body = "WHAT THIS IS\n{one or two sentences — what this teaches and who it's for}\n\nBEFORE YOU START\n• {requirement / tool / account}\n• {requirement}\n\nSTEP 1 — {first action}\n{what to do, with enough detail to follow without guessing}\n\nSTEP 2 — {next action}\n{…}\n\n{keep going — number every step}\n\nDONE!\nThat's {the outcome}. {next steps / links}"
            ),
            Template(
                id = "tmpl-prompt",
                name = "AI Prompt",
                subject = "AI prompt — {what it produces|tool}",
                body = "{goal in one line: what you want the AI to produce and for what use}\n\nPaste this into your AI chat:\n\nYou are {role, e.g. \"a concise technical reviewer\"}. Help me with {task}.\n\nContext:\n{context — audience, tone, constraints, length}\n\nInput:\n{what you'll paste in next time / an example}\n\nOutput format:\n{bullets / table / JSON / length}\n\nMake it {style notes}."
            )
        )
        val DefaultQuickReplies: List<String> = listOf(
            "Got it, I'll take care of this.",
            "Thanks for letting me know — I'm on it.",
            "Can we push this to next week?",
            "Please review and approve when you can."
        )

        /** Splits `Name <addr>` into name and address; a bare address gets an empty name. */
        fun splitAddr(s: String): Pair<String, String> {
            val m = Regex("^\\s*\"?([^\"<]*?)\"?\\s*<([^>]+)>\\s*$").find(s)
            return if (m != null) m.groupValues[1].trim() to m.groupValues[2].trim() else "" to s.trim()
        }
    }

    private fun addAccountSettings(id: String, it: MailSettings) = it.copy(accountId = id)

    /**
     * Compose state lists, so readers observing them recompose on every change.
     */
    private val accounts = mutableStateListOf<Account>(); private val messages = mutableStateListOf<Message>(); private val outgoing = mutableStateListOf<Outgoing>()

    private val sendMutex = Mutex()
    /**
     * Shown on sends that were cut off mid-attempt. They are not retried, because a retry could
     * deliver the message twice.
     */
    private val uncertainSend = "Sending was interrupted; this message may already have been sent."

    /** Per-message stash of moved messages, keyed by message id, so undo can restore them without re-walking the store. */
    private val pendingMoveMessages = java.util.HashMap<String, PendingMove>()
    /**
     * [key] identifies the move that stashed the message, so undo restores only that move's
     * messages.
     */
    private data class PendingMove(val key: String, val message: Message)

    /** Drain the outbox: settle interrupted sends, then attempt every queued message that is due. */
    suspend fun flushOutbox() {
        // Only ids leave the locked section. The sends themselves run after the lock is released.
        val due = sendMutex.withLock {
            // A message still `Sending` here was interrupted mid-attempt; it may
            // have reached the server, so mark it uncertain instead of retrying
            // and sending a duplicate.
            outgoing.filter { it.state == OutState.Sending }.forEach { o ->
                failSend(o, uncertainSend)
            }
            // Queued messages whose send time has come.
            outgoing.filter { it.state == OutState.Queued && it.sendAt <= System.currentTimeMillis() }.map { it.id }
        }
        // Due messages are attempted one at a time, in outbox order.
        due.forEach { id -> attemptSend(id, allowConnectionRetry = true) }
    }

    // ── Contacts ───────────────────────────────────────────────────────
    // Counts an address for the contact list: skips own and malformed
    // addresses, keeps the best display name seen and adds weight w.

    private fun mailContactsAdd(
        mine: Set<String>,
        count: HashMap<String, Pair<String, Int>>,
        name: String,
        email: String,
        w: Int
    ) {
        // Lowercasing makes one entry per address regardless of case. A missing '@' is treated as
        // malformed.
        val e = email.trim().lowercase()
        if (e.isEmpty() || e in mine || '@' !in e) return
        val cur = count[e]
        val n = if (name.isNotBlank() && name != e.substringBefore('@')) name else (cur?.first ?: name)
        // Weights add up across calls, so an address seen several times ranks by its total weight.
        count[e] = n to ((cur?.second ?: 0) + w)
    }

    private fun accountMatches(id: String, it: Account) = it.id == id
    private fun folderOfAccount(id: String, it: Folder) = it.accountId == id
    private fun messageOfAccount(id: String, it: Message) = it.accountId == id
    private fun settingsWithFirstAccount(repo: MailRepo, it: MailSettings): MailSettings {
        // With no accounts, the account id becomes "".
        return it.copy(accountId = repo.accounts.firstOrNull()?.id ?: "")
    }
    private fun folderOfSyncedAccount(a: Account, it: Folder) = it.accountId == a.id
    private fun pendingMessage(it: PendingMove) = it.message
    private fun syncedPathMatch(a: Account, path: String, it: Message) = it.accountId == a.id && it.folder == path
    private fun wasRemoved(removedIds: Set<String>, it: Message) = it.id in removedIds
    private fun sentCopyMatch(id: String, it: Message) = it.id == id
    private fun vipMatch(email: String, it: String) = it.equals(email, ignoreCase = true)
    // Completion callbacks that ignore their result.
    private fun setFlagDone(it: String) {}
    private fun moveWithUndoDone(it: String) {}
    private fun moveWithUndoKept(ms: Map<String, Message>, it: Message) = ms.containsKey(it.id)
    private fun restorePendingMoves(ms: Map<String, Message>, repo: MailRepo, key: String) {
        // Put back the stashed messages of this move, unless their account is
        // gone or the message is already present again.
        for (id in ms.keys) {
            val move = repo.pendingMoveMessages[id] ?: continue
            // An id stashed by a different move stays in the stash and is not restored by this
            // one.
            if (move.key != key) continue
            val m = move.message
            // The stash entry is dropped even when the message is not put back below.
            repo.pendingMoveMessages.remove(id)
            // A message whose account was removed, or whose id is already back in the list, is not
            // re-added, which avoids duplicate ids.
            if (repo.account(m.accountId) != null && repo.message(id) == null) repo.messages.add(m)
        }
    }
    private fun markAllReadDone(it: String) {}
    private fun reportSpamDone(it: String) {}
    private fun notSpamDone(it: String) {}
    /**
     * Non-blocked rules never match, whatever their value.
     */
    private fun blockedRuleMatch(email: String, it: Rule) = it.blocked && it.value.equals(email, ignoreCase = true)
    private fun settingsWithImportedAccount(f: Account, it: MailSettings) = it.copy(accountId = f.id)
    private fun settingsWithMailboxCopy(a: Account, it: MailSettings) =
        it.copy(mailboxCopyEmail = a.email, mailboxCopySavedAt = System.currentTimeMillis())
    /**
     * "" and 0L mark that no mailbox copy is saved.
     */
    private fun settingsWithoutMailboxCopy(it: MailSettings) = it.copy(mailboxCopyEmail = "", mailboxCopySavedAt = 0L)

    /** Appends the items of [add] whose key is not yet in [list]. */
    private fun <T> restoreMerge(list: MutableList<T>, add: List<T>, key: (T) -> Any?) {
        // Keys are taken from the list as it was before the merge. Duplicates within [add] itself
        // are all appended.
        val have = list.map(key).toSet()
        add.filter { key(it) !in have }.forEach { list.add(it) }
    }
    private fun restoreSignatureKey(it: Signature): Any = it.id
    private fun restoreTemplateKey(it: Template): Any = it.id
    private fun restoreQuickReplyKey(it: String): Any = it
    private fun restoreRuleKey(it: Rule): Any = it.id
    private fun restoreVipKey(it: String): Any = it
    private fun settingsFromBackup(
        c: Backup.Contents,
        restoredDefault: String?,
        keepDefault: String?,
        repo: MailRepo,
        it: MailSettings
    ): MailSettings {
        // Settings come wholly from the backup. Only the account is chosen: the restored default,
        // else the kept one, else the first account, else "".
        return c.settings.copy(accountId = restoredDefault ?: keepDefault ?: repo.accounts.firstOrNull()?.id ?: "")
    }
    /**
     * False for directories and for paths that do not exist.
     */
    private fun isStoredFile(f: File) = f.isFile
    private fun signInSettings(id: String, it: MailSettings) = it.copy(accountId = id)
    private fun outgoingMatch(id: String, it: Outgoing) = it.id == id
}
