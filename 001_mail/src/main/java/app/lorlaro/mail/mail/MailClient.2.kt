package app.lorlaro.mail.mail

import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.Folder
import app.lorlaro.mail.data.Message
import com.sun.mail.imap.IMAPFolder
import com.sun.mail.imap.IMAPStore
import java.util.Date
import javax.mail.Address
import javax.mail.Flags
import javax.mail.FolderClosedException
import javax.mail.Multipart
import javax.mail.Part
import javax.mail.StoreClosedException
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeUtility
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MailClient {

    private val stores = HashMap<String, IMAPStore>()

    private val locks = HashMap<String, Mutex>()

    /**
     * Run [block] against a connected IMAPStore for [a]. In-place reconnect:
     * on StoreClosedException the store is closed, a fresh session is opened
     * with a newly fetched secret, and [block] is retried once.
     */
    private suspend fun <T> withStore(a: Account, block: (IMAPStore) -> T): T = lock(a.id).withLock {
        val pw = secret(a)
        var st = stores[a.id]
        // A missing or dropped store is replaced, and errors closing the old one are ignored.
        if (st == null || !st.isConnected) {
            runCatching { st?.close() }
            st = openStore(a.imap, pw, a.imap.username, a.isOAuth).also { stores[a.id] = it }
        }
        try {
            return@withLock block(st!!)
        } catch (e: StoreClosedException) {
            // The store is replaced and [block] runs a second time, so it must tolerate a rerun. A
            // second StoreClosedException propagates.
            runCatching { st!!.close() }
            val fresh = openStore(a.imap, secret(a), a.imap.username, a.isOAuth).also { stores[a.id] = it }
            return@withLock block(fresh)
        } catch (e: FolderClosedException) {
            return@withLock block(st!!)
        }
    }

    /** Drop a cached connection. */
    fun disconnect(id: String) {
        synchronized(locks) {
            runCatching { stores.remove(id)?.close() }
        }
    }

    /** Folder names only (cheap). Selectable folders without subfolders, skipping common junk. */
    suspend fun folders(a: Account): List<Folder> = withStore(a) { st ->
        st.defaultFolder.list("*")
            .filter { f ->
                (f.type and javax.mail.Folder.HOLDS_MESSAGES) != 0 &&
                    (f.type and javax.mail.Folder.HOLDS_FOLDERS) == 0 &&
                    !Junk.isJunk(f.fullName)
            }
            .map { Folder(a.id, it.fullName, validity = -1, modSeq = 0) }
    }

    /** Fetch headers of the newest [limit] messages in [path] that are not yet in [known]. */
    suspend fun syncFolder(
        a: Account,
        path: String,
        known: Map<Long, Message>,
        cachedValidity: Long,
        limit: Int,
    ): SyncResult = withStore(a) { st ->
        val folder = st.getFolder(path) as IMAPFolder
        folder.open(javax.mail.Folder.READ_ONLY)
        try {
            val validity = folder.uidValidity
            // A changed UIDVALIDITY means every cached UID is stale.
            val invalidate = validity != cachedValidity
            val count = folder.messageCount
            // Window of the newest [limit] messages by sequence number, e.g. count 100, limit 20
            // gives 81..100. maxOf(1) clamps when limit exceeds count, and count 0 skips the call
            // entirely.
            val recent = if (count == 0) emptyArray() else folder.getMessages(maxOf(1, count - limit + 1), count)
            val uids = recent.map { folder.getUID(it) }
            val messages = recent.zip(uids)
                .filter { (_, uid) -> invalidate || uid !in known }
                .map { (m, uid) -> header(a, path, uid, m as MimeMessage) }
            val knownUids = known.keys.toLongArray()
            // With a changed UIDVALIDITY every cached UID is stale, so deletions are not computed.
            val deleted = if (invalidate || knownUids.isEmpty()) {
                emptyList()
            } else {
                // getMessagesByUID returns an array aligned with knownUids and holds null where a
                // UID is gone, so those UIDs are reported as deleted.
                knownUids.zip(folder.getMessagesByUID(knownUids).toList())
                    .filter { it.second == null }
                    .map { it.first }
            }
            // Servers without CONDSTORE make this throw; 0 is reported instead.
            val modSeq = runCatching { folder.highestModSeq }.getOrDefault(0L)
            SyncResult(validity, modSeq, messages, deleted, invalidate)
        } finally {
            // Expunge is off, and a failing close must not hide the result or the original
            // exception.
            runCatching { folder.close(false) }
        }
    }

    /**
     * Null becomes "", and undecodable text is kept raw.
     */
    private fun decode(s: String?): String = s?.let { runCatching { MimeUtility.decodeText(it) }.getOrDefault(it) } ?: ""

    private fun addr(a: Address?): Pair<String, String> {
        val ia = a as? InternetAddress ?: return a?.toString().orEmpty() to ""
        val email = ia.address.orEmpty()
        // Without a display name, the local part is used, e.g. "ann@host" gives "ann".
        val name = ia.personal?.takeIf { it.isNotBlank() } ?: email.substringBefore('@')
        return name to email
    }

    private fun header(a: Account, path: String, uid: Long, m: MimeMessage): Message {
        val (fn, fe) = addr(m.from?.firstOrNull())
        val to = m.getRecipients(javax.mail.Message.RecipientType.TO).orEmpty().map { (it as? InternetAddress)?.toUnicodeString() ?: it.toString() }
        val cc = m.getRecipients(javax.mail.Message.RecipientType.CC).orEmpty().map { (it as? InternetAddress)?.toUnicodeString() ?: it.toString() }
        val autoHdr = m.getHeader("List-Unsubscribe")?.isNotEmpty() == true
        val precedence = m.getHeader("Precedence")?.firstOrNull()?.lowercase()
        val fromLower = fe.lowercase()
        val autoAddr = fromLower.startsWith("noreply") || fromLower.startsWith("no-reply") ||
            fromLower.startsWith("donotreply") || fromLower.contains("newsletter") ||
            fromLower.startsWith("notifications@")
        return Message(
            id = "${a.id}|$path|$uid",
            accountId = a.id,
            folderPath = path,
            uid = uid,
            fromName = decode(fn),
            fromAddress = fe,
            to = to,
            cc = cc,
            replyTo = (m.replyTo?.firstOrNull() as? InternetAddress)?.address?.takeIf { it != fe },
            subject = decode(m.subject).ifBlank { "(no subject)" },
            preview = "",
            date = (m.receivedDate ?: m.sentDate ?: Date()).time,
            isUnread = !m.isSet(Flags.Flag.SEEN),
            isFlagged = m.isSet(Flags.Flag.FLAGGED),
            isAnswered = m.isSet(Flags.Flag.ANSWERED),
            attachmentCount = countAttachments(m),
            messageId = m.messageID,
            inReplyTo = m.getHeader("In-Reply-To")?.firstOrNull(),
            references = m.getHeader("References")?.firstOrNull(),
            isAutomated = autoHdr || precedence == "bulk" || precedence == "list" || autoAddr,
            size = m.size,
        )
    }

    private fun countAttachments(p: Part): Int = runCatching {
        when {
            p.isMimeType("multipart/*") -> (p.content as Multipart).let { mp ->
                (0 until mp.count).sumOf { countAttachments(mp.getBodyPart(it)) }
            }
            "attachment".equals(p.disposition, true) ||
                (p.fileName != null && !p.isMimeType("text/*")) -> 1
            else -> 0
        }
    }.getOrDefault(0)

}
