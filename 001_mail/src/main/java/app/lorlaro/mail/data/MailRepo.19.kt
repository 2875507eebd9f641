package app.lorlaro.mail.data

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.lorlaro.mail.mail.MailClient
import app.lorlaro.mail.mail.MailException
import app.lorlaro.mail.mail.friendly
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class MailRepo(
    appContext: Context,
    private val client: MailClient?,
    private val accounts: SnapshotStateList<Account>,
    private val messages: SnapshotStateList<Message>,
    private val db: Db?,
) {
    private val cacheDir: File? = appContext.cacheDir
    private val folderChanges = Mutex()
    private val pendingMoveMessages = HashMap<String, PendingMove>()

    /** Search the server folders of one account (or of all accounts when [accountId] is null)
     *  and merge any messages you don't already have. Returns the number of new messages. */
    suspend fun searchServer(accountId: String?, q: String): Result<Int> {
        val c = client ?: return Result.failure(MailException("Offline"))
        // Searches probe several folders per account. Each folder is guarded — cancellation must
        // propagate, any other failure is remembered (and reported only when no folder succeeded) —
        // and the merge runs under the folderChanges lock.
        var added = 0
        var firstFailure: Throwable? = null
        var ranAny = false
        for (a in accounts.filter { accountId == null || it.id == accountId }) {
            // Search the whole mailbox server-side (Gmail's [Gmail]/All Mail) when the
            // provider exposes one. Plain servers fall back to inbox + archive + sent.
            val toSearch = folder(a.id, FolderRole.All)?.path?.let { listOf(it) }
                ?: listOfNotNull(inboxPath(a.id), folder(a.id, FolderRole.Archive)?.path, folder(a.id, FolderRole.Sent)?.path).distinct()
            // The lock is held across the network search, so each folder's search-and-merge is
            // serialized with other folder changes.
            for (path in toSearch) folderChanges.withLock {
                try {
                    val hits = withContext(Dispatchers.IO) { c.search(a, path, q) }
                    // The account was removed while the search ran.
                    if (account(a.id) == null) return@withLock
                    // Set only after the account check, so folders of a removed account count as
                    // neither success nor failure.
                    ranAny = true
                    // Hits already in the list, or mid-move awaiting server confirmation, are
                    // skipped so a moved message doesn't reappear in its old folder.
                    val fresh = hits.filter { message(it.id) == null && !pendingMoveMessages.containsKey(it.id) }
                    messages.addAll(fresh)
                    added += fresh.size
                    db?.let { d -> withContext(Dispatchers.IO) { d.upsertMessages(fresh) } }
                } catch (e: Throwable) {
                    // Kotlin's CancellationException is this same class, so rethrowing keeps
                    // coroutine cancellation working even though every other Throwable is caught
                    // and held.
                    if (e is CancellationException) throw e
                    if (firstFailure == null) firstFailure = e
                }
            }
        }
        val failure = firstFailure
        // Any folder that succeeded makes the whole search succeed with a partial count; with no
        // matching accounts or folders this returns success(0).
        return if (!ranAny && failure != null) Result.failure(MailException(failure.friendly()))
        else Result.success(added)
    }

    // ---- storage ----

    fun fromSenderInInbox(email: String): List<Message> {
        // Inbox mail from this sender, newest first, snoozed mail left out.
        val inboxes = accounts.associate { it.id to inboxPath(it.id) }
        // Addresses match case-insensitively, and a message must sit in its own account's inbox
        // path.
        return messages
            .filter { it.email.equals(email, true) && inboxes[it.accountId] == it.folder && !isSnoozed(it) }
            .sortedByDescending { it.date }
    }

    /** On-device storage used by the mail cache + fetched attachments. */
    fun storageBytes(): Long {
        val dbBytes = db?.bodyBytes() ?: 0L
        val fileBytes = cacheDir?.let { dir ->
            File(dir, ATTACHMENT_CACHE_DIR).walkBottomUp()
                .filter { it.isFile }
                .sumOf { it.length() }
        } ?: 0L
        return dbBytes + fileBytes
    }

    /** Clear the on-device mail cache + fetched attachments. */
    fun clearCache() {
        db?.let { d -> io { d.clearBodies() } }
        cacheDir?.let { dir -> io { File(dir, ATTACHMENT_CACHE_DIR).deleteRecursively() } }
    }

    companion object {
        // The attachment cache directory under the app's cache dir.
        const val ATTACHMENT_CACHE_DIR = "attachments"
    }

    /** A move that's awaiting server confirmation. */
    private class PendingMove(val account: String, val folder: String, val terms: List<ImapUidTerm>, val at: Long)
}
