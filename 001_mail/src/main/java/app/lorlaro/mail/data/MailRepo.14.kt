package app.lorlaro.mail.data

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.lorlaro.mail.mail.MailClient
import app.lorlaro.mail.mail.MailException
import app.lorlaro.mail.mail.friendly
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MailRepo(
    private val client: MailClient?,
    private val cacheDir: File?,
) {
    /**
     * SupervisorJob keeps one failed background report from cancelling the scope and later
     * launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val rules: SnapshotStateList<Rule> = mutableStateListOf()
    // --- Spam ------------------------------------------------------
    /** Report as spam: tell the server about each source folder's messages in the background, then move them
     *  to Junk. Returns an undo. */
    fun reportSpam(ids: Collection<String>, onError: (String) -> Unit = {}): () -> Unit {
        // Ids with no known message are skipped for the server report but still passed to the
        // move.
        val ms = ids.mapNotNull { message(it) }
        client?.let { c ->
            scope.launch {
                byFolder(ms).forEach { (key, group) ->
                    val a = account(key.first) ?: return@forEach
                    // Failures are dropped per folder, so one failing folder does not stop the
                    // rest or the local move.
                    runCatching { withContext(Dispatchers.IO) { c.reportSpamMove(a, key.second, group) } }
                }
            }
        }
        // The move and its undo happen now, without waiting for the background server reports.
        return moveWithUndo(ids, FolderRole.Junk, onError = onError)
    }
    /** Not spam: tell the server about each source folder's messages in the background, then move them
     *  to Inbox. Returns an undo. */
    fun notSpam(ids: Collection<String>, onError: (String) -> Unit = {}): () -> Unit {
        val ms = ids.mapNotNull { message(it) }
        client?.let { c ->
            scope.launch {
                byFolder(ms).forEach { (key, group) ->
                    val a = account(key.first) ?: return@forEach
                    runCatching { withContext(Dispatchers.IO) { c.notSpamMove(a, key.second, group) } }
                }
            }
        }
        return moveWithUndo(ids, FolderRole.Inbox, onError = onError)
    }
    // --- Block senders --------
    fun isBlocked(email: String): Boolean = email.isNotBlank() && rules.any { it.enabled && it.blocked && it.value.equals(email, ignoreCase = true) }
    /** Block: add a block rule that trashes mail from this sender (if absent) and run it right away.
     *  Returns the count from runRuleNow. */
    suspend fun block(email: String, accountId: String? = null): Int {
        // Blank input returns 0 and adds no rule.
        val e = email.trim().lowercase(); if (e.isEmpty()) return 0
        if (!isBlocked(e)) {
            rules.add(Rule(UUID.randomUUID().toString().take(8), "Blocked: $e", true, accountId, RuleField.From, e, RuleAction.Trash, blocked = true))
            saveRules()
        }
        // Runs the matching block rule whether it was just added or already present.
        return runRuleNow(rules.first { it.blocked && it.value == e })
    }
    fun unblock(email: String) { rules.removeAll { it.blocked && it.value.equals(email, ignoreCase = true) }; saveRules() }

    /** Export a message as an .eml file in the cache's export folder. Failures carry a readable MailException. */
    suspend fun exportEml(m: Message): Result<File> {
        val a = account(m.accountId) ?: return Result.failure(MailException("Account removed"))
        val c = client ?: return Result.failure(MailException("Offline"))
        val dir = cacheDir?.let { File(it, "export") } ?: return Result.failure(MailException("No storage"))
        // Runs of path, reserved or line-break characters become one space, e.g. "Q3: plan/draft"
        // gives "Q3  plan draft.eml". A blank subject falls back to "message".
        val safe = m.subject.replace(Regex("[\\\\/:*?\"<>|\\r\\n]+"), " ").trim().take(60).ifBlank { "message" }
        val name = "$safe.eml"
        return runCatching { withContext(Dispatchers.IO) { c.exportEml(a, m.imapPath(), m.uid, dir, name) } }
            .recoverCatching { throw MailException(friendly(it)) }
    }

    /** Idles on the account's inbox on the IO dispatcher. False when there is no client. */
    suspend fun idleInbox(a: Account, active: () -> Boolean, onChange: () -> Unit): Boolean {
        val c = client ?: return false
        return withContext(Dispatchers.IO) { c.idleInbox(a, this@MailRepo, active, onChange) }
    }
    fun stopIdle(id: String) { client?.stopIdle(id) }
}
