package app.lorlaro.mail.data

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import javax.mail.Flags
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MailRepo(private val scope: CoroutineScope) {
    private val messages: SnapshotStateList<Message> = mutableStateListOf()
    // Local copies of outgoing messages, surfaced in the account's Sent folder.
    private val sentCopies: SnapshotStateList<Message> = mutableStateListOf()
    // Bodies of the local sent copies.
    private val localBodies = hashMapOf<String, Body>()   // key: local|outgoingId
    private val rules: SnapshotStateList<Rule> = mutableStateListOf()

    // Record a locally-saved copy of an outgoing message into the built-in Sent folder.
    internal fun keepSentCopy(a: Account, o: Outgoing, messageId: String, body: Body?) {
        // Without a Sent folder that has a path, nothing is recorded and no sync is started.
        val folder = folder(a.id, FolderRole.Sent) ?: return
        val path = folder.path ?: return
        val id = "local|${o.id}"
        // Removing any earlier copy with the same id first means recording the same outgoing
        // message again replaces its copy instead of duplicating it.
        sentCopies.removeAll { it.id == id }
        // The preview prefers the given body text, collapses whitespace runs to one space and
        // keeps at most 160 characters.
        val msg = Message(
            id = id, accountId = a.id, folder = path, uid = 0,
            from = o.fromName?.takeIf { it.isNotBlank() } ?: a.displayName.ifBlank { a.email },
            email = o.fromEmail ?: a.email,
            to = o.to, cc = o.cc, bcc = null,
            subject = o.subject,
            preview = (body?.text ?: o.body).replace(Regex("\\s+"), " ").trim().take(160),
            date = System.currentTimeMillis(), unread = false, flagged = false, answered = true,
            attachments = 0, messageId = messageId,
            inReplyTo = o.inReplyTo, references = o.references, false, 0,
        )
        sentCopies.add(msg)
        if (body != null) localBodies[id] = body
        persistSentCopies()
        // Best-effort refresh of the server's Sent folder; failures are ignored.
        scope.launch { runCatching { syncFolderInner(a, path) } }
    }

    // Re-surface snoozed messages whose time has come.
    private fun releaseSnoozed() {
        val now = System.currentTimeMillis()
        // A null snoozedUntil counts as Long.MAX_VALUE, so unsnoozed messages are never due.
        // Filtering into a separate list first keeps replace from changing the list being
        // iterated.
        val due = messages.filter { (it.snoozedUntil ?: Long.MAX_VALUE) <= now }
        due.forEach { replace(it.copy(unread = true /* back as unread */, snoozedUntil = null)) }
    }

    // Apply the first matching enabled rule to each freshly fetched message, re-reading its
    // current state first. A failing action is ignored and the next message is processed.
    private suspend fun applyRules(a: Account, fresh: List<Message>) {
        val active = rules.filter { it.enabled && it.value.isNotBlank() && (it.accountId == null || it.accountId == a.id) }
        if (active.isEmpty()) return
        for (m0 in fresh) {
            // A message no longer present is skipped.
            val m = message(m0.id) ?: continue
            // Only the first matching rule in list order is applied.
            val rule = active.firstOrNull { matches(it, m) } ?: continue
            runCatching { applyRule(rule, m) }
        }
    }

    // A rule matches when its value (case-insensitive substring) appears in the chosen scope.
    fun matches(r: Rule, m: Message): Boolean {
        val v = r.value.trim().lowercase()
        return when (r.field) {
            RuleField.From -> (m.from + " " + m.email).lowercase().contains(v)
            RuleField.To -> (m.to + m.cc).joinToString(" ").lowercase().contains(v)
            RuleField.Subject -> m.subject.lowercase().contains(v)
            RuleField.Any -> (m.from + " " + m.email + " " + m.subject).lowercase().contains(v)
        }
    }

    // Execute one rule action against a single message.
    private suspend fun applyRule(r: Rule, m: Message) {
        when (r.action) {
            RuleAction.Read -> setFlagNow(listOf(m), Flags.Flag.SEEN, true)
            RuleAction.Flag -> setFlagNow(listOf(m), Flags.Flag.FLAGGED, true)
            RuleAction.Vip -> addVip(m.email)
            RuleAction.Archive -> moveNow(listOf(m), FolderRole.Archive)
            RuleAction.Trash -> moveNow(listOf(m), FolderRole.Trash)
            // A Move rule without a target does nothing.
            RuleAction.Move -> r.target?.let { moveToPathNow(listOf(m), it) }
        }
    }

    // Run a rule once over the messages already in their account's Inbox.
    // Returns how many matched.
    suspend fun runRuleNow(r: Rule): Int {
        val targets = messages.filter {
            (r.accountId == null || it.accountId == r.accountId) &&
                (it.folder == inboxPath(it.accountId)) && matches(r, it)
        }
        targets.forEach { runCatching { applyRule(r, it) } }
        // This counts matches, including messages whose action failed.
        return targets.size
    }
}
