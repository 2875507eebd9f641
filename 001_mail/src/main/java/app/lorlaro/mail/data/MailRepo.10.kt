package app.lorlaro.mail.data

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.lorlaro.mail.mail.MailClient
import app.lorlaro.mail.mail.MailException
import app.lorlaro.mail.mail.friendly
import javax.mail.Flags
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MailRepo(
    internal val db: Db?,
    private val client: MailClient?,
    private var platform: Platform,
    private val scope: CoroutineScope,
    private val messages: SnapshotStateList<Message>,
) {
    private val vips: SnapshotStateList<String> = mutableStateListOf()

    fun addVip(email: String) {
        if (email.isNotBlank() && !isVip(email)) { vips.add(email.lowercase()); saveVips() }
    }
    fun removeVip(email: String) { vips.removeAll { it.equals(email, true) }; saveVips() }

    private fun replace(m: Message) {
        val i = messages.indexOfFirst { it.id == m.id }
        val old = if (i >= 0) messages[i] else null
        if (i >= 0) messages[i] = m
        // The database is written even when the id is not in the in-memory list.
        db?.let { io { replaceInDb(it, m) } }
        // A notice is cleared only when a message turns read or newly gains a snooze.
        if (old?.unread == true && !m.unread) platform.clearNotice(m.accountId, m.id)
        if (old != null && old.snoozedUntil == null && m.snoozedUntil != null) platform.clearNotice(m.accountId, m.id)
    }

    fun setSnooze(ids: Collection<String>, until: Long?) {
        ids.mapNotNull { message(it) }.forEach { replace(it.copy(snoozedUntil = until)) }
    }

    fun setFollowUp(ids: Collection<String>, at: Long?) {
        ids.mapNotNull { message(it) }.forEach { replace(it.copy(followUpAt = at)) }
    }

    // ---- server flags: optimistic, rolled back by replacing with the pre-change copies on failure ----

    // Groups messages by (account, folder) so each server call addresses a single mailbox.
    private fun byFolder(ms: List<Message>) =
        ms.groupBy { it.accountId to it.folder }

    suspend fun setFlagNow(ms: List<Message>, flag: Flags.Flag, value: Boolean) {
        ms.forEach { replace(when (flag) {
            Flags.Flag.SEEN -> it.copy(unread = !value)
            Flags.Flag.FLAGGED -> it.copy(flagged = value)
            else -> it
        }) }
        // Without a client, only the local copies change.
        val c = client ?: return
        byFolder(ms).forEach { (key, batch) ->
            val a = account(key.first) ?: return@forEach
            withContext(Dispatchers.IO) { c.setFlag(a, key.second, batch.map { it.uid }, flag, value) }
        }
    }

    fun setFlag(ids: Collection<String>, flag: Flags.Flag, value: Boolean, onError: (String) -> Unit = { }) {
        // These copies are taken before the optimistic change, so replacing with them on failure
        // restores the prior flags.
        val ms = ids.mapNotNull { id -> message(id) }
        scope.launch {
            try {
                setFlagNow(ms, flag, value)
            } catch (e: Throwable) {
                ms.forEach { replace(it) }
                onError(friendly(e))
            }
        }
    }

    /**
     * INBOX matches in any letter case; every other path must match exactly.
     */
    private fun sameMailbox(left: String, right: String): Boolean =
        left == right || left.equals("INBOX", true) && right.equals("INBOX", true)

    private fun moveTarget(a: Account, from: String, role: FolderRole?, path: String?): String? {
        val dest = when {
            path != null -> path.also {
                // An explicit path must be a known folder of the account unless it is the source
                // or INBOX.
                if (!sameMailbox(from, it) && !it.equals("INBOX", true) && foldersOf(a.id).none { f -> f.path == it })
                    throw MailException("${a.email} has no folder named $it.")
            }
            role != null -> folder(a.id, role)?.path
                ?: when (role) {
                    FolderRole.Archive -> folder(a.id, FolderRole.All)?.path
                    FolderRole.Inbox -> "INBOX"
                    else -> null
                }
                ?: throw MailException("${a.email} has no ${role.name} folder. Pick one in Move instead.")
            else -> throw MailException("Choose a destination folder.")
        }
        // Returns null when the destination is the source mailbox, so the caller can treat the
        // move as a no-op.
        return dest.takeIf { !sameMailbox(from, it) }
    }

}
