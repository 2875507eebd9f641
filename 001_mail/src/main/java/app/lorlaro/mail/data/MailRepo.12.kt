package app.lorlaro.mail.data

import androidx.compose.runtime.mutableStateListOf
import app.lorlaro.mail.mail.MailClient
import app.lorlaro.mail.mail.MailException
import app.lorlaro.mail.mail.friendly
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.mail.Flags
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MailRepo(private val client: MailClient?) {

    private val messages = mutableStateListOf<Message>()

    /**
     * SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val pendingMoveMessages = HashMap<String, PendingMove>()

    private val pendingMoves = HashMap<String, Job>()

    /**
     * Move mail with an Undo window. The messages leave the list at once and the move is only
     * committed after a short delay; undoing within that delay puts them back.
     */
    fun moveWithUndo(ids: Collection<String>, role: FolderRole?, path: String? = null, onError: (String) -> Unit = {}): () -> Unit {
        // Duplicate ids collapse to one entry; unknown ids are skipped.
        val all = ids.distinct().mapNotNull { message(it) }
        // Drop groups we can't move, so they stay visible rather than being optimistically yanked
        // from the list and "restored" on undo.
        val grouped = byFolder(all).values.filter { msgs ->
            val first = msgs.first()
            val reachable = try {
                val acct = account(first.accountId) ?: throw MailException("Account removed")
                moveTarget(acct, first.folder, role, path) != null
            } catch (e: MailException) {
                onError(e.friendly())
                false
            }
            reachable
        }
        if (grouped.isEmpty()) return {}
        // Removed optimistically and only committed after the undo window. With no session we
        // can't move anything, so report it and touch nothing.
        if (client == null) {
            onError("Offline")
            return {}
        }
        // Tags this batch, so pending entries from different moves of the same message can be told
        // apart.
        val key = UUID.randomUUID().toString()
        val messages = grouped.flatten().associateBy { it.id }
        messages.forEach { (id, m) -> pendingMoveMessages[id] = PendingMove(key, m) }
        this.messages.removeAll { it.id in messages }

        val job = scope.launch {
            try {
                delay(4200L)
                // Dropped before committing, so an undo arriving during the commit cannot cancel
                // it halfway.
                pendingMoves.remove(key)
                grouped.forEach {
                    // Cancellation is rethrown so undo still stops the job; any other failure is
                    // reported per folder group and the remaining groups are still tried.
                    try { commitFolderChange(it, role, path, key) } catch (e: CancellationException) { throw e } catch (e: Exception) { onError(e.friendly()) }
                }
            } finally {
                pendingMoves.remove(key)
                restorePending(messages, this@MailRepo, key)
            }
        }
        pendingMoves[key] = job
        return {
            // Undo is a no-op once the window has passed or after a first undo, since the key is
            // already gone from pendingMoves and remove returns null.
            pendingMoves.remove(key)?.run { cancel(); restorePending(messages, this@MailRepo, key) }
        }
    }

    /** Unread messages for a feed scope (null account/folder = no constraint). */
    fun unreadIn(accountId: String?, path: String?): List<Message> = messages.filter {
        it.unread &&
            (accountId == null || it.accountId == accountId) &&
            (path == null || it.folder == path)
    }

    /** Marks the given messages read in the background, reporting failures to [onError]. */
    fun markAllRead(ids: Collection<String>, onError: (String) -> Unit = {}) {
        val msgs = ids.mapNotNull { message(it) }.filter { it.unread }
        if (msgs.isEmpty()) return
        scope.launch {
            try { markAllReadNow(msgs) } catch (e: Throwable) { onError(e.friendly()) }
        }
    }

    // Sets the SEEN flag on the unread ones; errors propagate to the caller.
    suspend fun markAllReadNow(ms: List<Message>) {
        // Filters again because callers can use this directly, bypassing markAllRead.
        val unread = ms.filter { it.unread }
        if (unread.isEmpty()) return
        setFlagNow(unread, Flags.Flag.SEEN, true)
    }

}
