package app.lorlaro.mail.data

import app.lorlaro.mail.mail.MailClient
import app.lorlaro.mail.mail.MailException
import app.lorlaro.mail.mail.friendly
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// This part of the MailRepo class holds the folder-change commit, the bulk
// move helpers and the permanent-delete path.
// Members used here but declared elsewhere in the class:
//   fun account(id: String?): Account?
//   fun message(id: String): Message?
//   fun folder(accountId: String, role: FolderRole): Folder?
//   private fun byFolder(ms: List<Message>): Map<Pair<String, String>, List<Message>>
//   private fun moveTarget(a: Account, from: String, role: FolderRole?, path: String?): String?
//   class PendingMove
class MailRepo(private val client: MailClient?) {
    private val folderChanges = Mutex()
    private val pendingMoveMessages = HashMap<String, PendingMove>()

    private suspend fun commitFolderChange(
        group: List<Message>,
        role: FolderRole?,
        path: String?,
        key: String? = null,
        permanent: Boolean = false,
    ) {
        folderChanges.withLock {
            // Re-read each message under the lock, since it may have moved or been removed after
            // the group was built. With a key, only messages still pending under that same key
            // count.
            val current = group.mapNotNull { msg ->
                if (key == null) message(msg.id)
                else pendingMoveMessages[msg.id]?.takeIf { it.key == key }?.message
            }
            // An empty result means there is nothing left to change, so return without error.
            val first = current.firstOrNull() ?: return@withLock
            val a = account(first.accountId) ?: throw MailException("Account removed")
            // The first message's account and folder are used for the whole group, so every
            // message in a group must share them.
            val from = first.folder
            val target = when {
                permanent -> {
                    // Checked again under the lock because the message may have left Trash since
                    // the caller checked.
                    if (folder(a.id, FolderRole.Trash)?.path != from) {
                        throw MailException("Only messages in Trash can be permanently deleted.")
                    }
                    null
                }
                else -> moveTarget(a, from, role, path) ?: return@withLock
            }
            val c = client ?: throw MailException("Offline")
            val currentIds = current.map { it.id }.toSet()
            val uids = current.map { it.uid }
            // The remote commit runs under NonCancellable so it finishes even
            // if the caller is cancelled.
            withContext(NonCancellable) {
                applyFolderChange(currentIds, permanent, c, a, from, uids, target)
            }
        }
    }
    private suspend fun moveNow(ms: List<Message>, role: FolderRole) {
        // Each group takes the lock on its own. If one group fails, later groups are skipped and
        // earlier ones stay committed.
        byFolder(ms).values.forEach { commitFolderChange(it, role, null) }
    }
    private suspend fun moveToPathNow(ms: List<Message>, path: String) {
        byFolder(ms).values.forEach { commitFolderChange(it, null, path) }
    }
    suspend fun deletePermanentlyNow(ids: Collection<String>): Result<Unit> = runCatching {
        val ms = ids.distinct().mapNotNull(::message)
        // Permanent delete is only for messages already in Trash. The check is
        // repeated when each folder group is committed.
        val notTrash = ms.any { msg ->
            folder(msg.accountId, FolderRole.Trash)?.path != msg.folder
        }
        // One message outside Trash fails the whole request before any group is committed.
        if (notTrash) throw MailException("Only messages in Trash can be permanently deleted.")
        byFolder(ms).values.forEach { commitFolderChange(it, null, null, permanent = true) }
    }.recoverCatching {
        // Cancellation stays the failure instead of being turned into a MailException.
        if (it is CancellationException) throw it
        throw MailException(friendly(it))
    }
}
