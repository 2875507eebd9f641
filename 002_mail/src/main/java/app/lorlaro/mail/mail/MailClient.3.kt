package app.lorlaro.mail.mail

import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.Folder
import app.lorlaro.mail.data.Message
import com.sun.mail.imap.IMAPFolder
import com.sun.mail.imap.IMAPStore
import java.util.Date
import java.util.HashMap
import java.util.Locale
import javax.mail.Address
import javax.mail.FetchProfile
import javax.mail.Flags
import javax.mail.FolderClosedException
import javax.mail.Multipart
import javax.mail.Part
import javax.mail.StoreClosedException
import javax.mail.UIDFolder
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeUtility
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MailClient {

    private val stores = HashMap<String, IMAPStore>()
    private val locks = HashMap<String, Mutex>()

    // ---- store access ----

    private suspend fun <T> withStore(a: Account, block: (IMAPStore) -> T): T = lock(a.id).withLock {
        fun fresh(pw: String): IMAPStore {
            runCatching { stores[a.id]?.close() }
            val st = openStore(a.imap, pw, a.imap.username, a.isOAuth)
            stores[a.id] = st
            return st
        }
        val pw = secret(a)
        // A cached store is reused only while connected. Otherwise it is closed and reopened.
        val st = stores[a.id]?.takeIf { it.isConnected } ?: fresh(pw)
        try {
            block(st)
        } catch (e: StoreClosedException) {
            // Connection dropped: rebuild the store with a fresh secret and retry once.
            block(fresh(secret(a)))
        } catch (e: FolderClosedException) {
            // A second failure in the retry is not caught and reaches the caller.
            block(st) // a single folder's handle died; retry on the same store
        }
    }

    fun disconnect(id: String) {
        synchronized(locks) { runCatching { stores.remove(id)?.close() } }
    }

    suspend fun folders(a: Account): List<Folder> = withStore(a) { st ->
        val out = ArrayList<Folder>()
        var caps = emptySet<String>()
        for (f in st.defaultFolder.list("%")) {
            // A folder that fails to open is skipped, and the rest are still listed.
            runCatching {
                f.open(javax.mail.Folder.READ_ONLY)
                out += Folder(a.id, f.fullName, f.name, specialUse(f), f.unreadMessageCount)
                f.close(false)
                // Capabilities are read only once INBOX has opened. Without it, an empty set is
                // stored.
                if (f.fullName.equals("INBOX", true)) caps = st.capabilities.keys.mapTo(HashSet()) { it.uppercase() }
            }
        }
        capabilities[a.id] = caps
        // Unknown or null special-use folders rank 100, after all ranked ones. The sort is stable,
        // so ties keep server order.
        out.sortBy { FOLDER_SORT[it.specialUse] ?: 100 }
        out
    }

    suspend fun syncFolder(
        a: Account,
        path: String,
        known: Map<Long, Message>,
        cachedValidity: Long,
        limit: Int,
    ): SyncResult = withStore(a) { st ->
        val f = st.getFolder(path) as IMAPFolder
        f.open(javax.mail.Folder.READ_ONLY)
        try {
            val validity = f.uidValidity
            // A changed UIDVALIDITY invalidates every cached UID.
            val reset = validity != cachedValidity
            val msgs = f.messages
            // One bulk fetch of UID, envelope and flags, so the reads below need no round trip per
            // message.
            f.fetch(msgs, FetchProfile().apply {
                add(UIDFolder.FetchProfileItem.UID)
                add(FetchProfile.Item.ENVELOPE)
                add(FetchProfile.Item.FLAGS)
            })
            val byUid = msgs.associateBy { f.getUID(it) }
            val live = if (reset) emptyList() else known.keys.filter { it in byUid }
            // On reset every cached UID is reported deleted, even ones the server still lists.
            val deleted = if (reset) known.keys.toList() else known.keys.filterNot { it in byUid }
            // Sorted newest first (highest UID), so take(limit) keeps the most recent headers.
            // After a reset every server UID counts as missing.
            val missing = byUid.keys.filter { reset || it !in known }.sortedDescending()
            // A reset fetches the whole folder and ignores limit, since nothing cached can be
            // kept.
            val slice = if (reset) missing else missing.take(limit)
            val upserts = slice.map { header(a, path, it, byUid.getValue(it) as MimeMessage) }
            // The last flag is true only when no missing UID was left out. For example, 120
            // missing with limit 50 gives false.
            SyncResult(validity, upserts, live, deleted, emptyList(), slice.size == missing.size)
        } finally {
            // Close errors are dropped so they can't replace the result or the original exception.
            runCatching { f.close(false) }
        }
    }

    private fun decode(s: String?): String =
        s?.let { runCatching { MimeUtility.decodeText(it) }.getOrDefault(it) } ?: ""

    private fun addr(a: Address?): Pair<String, String> {
        // A non-internet address becomes the name, with an empty email.
        val ia = a as? InternetAddress ?: return (a?.toString() ?: "") to ""
        val email = ia.address ?: ""
        val name = ia.personal?.takeIf { it.isNotBlank() } ?: email.substringBefore('@')
        return name to email
    }

    private fun header(a: Account, path: String, uid: Long, m: MimeMessage): Message {
        val (fromName, fromEmail) = addr(m.from?.firstOrNull())
        val to = (m.getRecipients(javax.mail.Message.RecipientType.TO) ?: emptyArray())
            .map { (it as? InternetAddress)?.toUnicodeString() ?: it.toString() }
        val cc = (m.getRecipients(javax.mail.Message.RecipientType.CC) ?: emptyArray())
            .map { (it as? InternetAddress)?.toUnicodeString() ?: it.toString() }
        val listUnsub = m.getHeader("List-Unsubscribe")?.isNotEmpty() ?: false
        val prec = m.getHeader("Precedence")?.firstOrNull()?.lowercase(Locale.ROOT)
        val noreply = fromEmail.lowercase(Locale.ROOT).let {
            it.startsWith("noreply") || it.startsWith("no-reply") || it.startsWith("donotreply") ||
                it.contains("newsletter") || it.startsWith("notifications@")
        }
        return Message(
            "${a.id}|$path|$uid",
            a.id,
            path,
            uid,
            decode(fromName),
            fromEmail,
            to,
            cc,
            (m.replyTo?.firstOrNull() as? InternetAddress)?.address?.takeIf { it != fromEmail },
            decode(m.subject).ifBlank { "(no subject)" },
            "",
            (m.receivedDate ?: m.sentDate ?: Date()).time,
            !m.isSet(Flags.Flag.SEEN),
            m.isSet(Flags.Flag.FLAGGED),
            m.isSet(Flags.Flag.ANSWERED),
            countAttachments(m),
            m.messageID,
            m.getHeader("In-Reply-To")?.firstOrNull(),
            m.getHeader("References")?.firstOrNull(),
            listUnsub || prec == "bulk" || prec == "list" || noreply,
            m.size,
        )
    }

    /**
     * Any failure while reading a part counts as zero attachments.
     */
    private fun countAttachments(p: Part): Int = runCatching {
        if (p.isMimeType("multipart/*")) {
            val mp = p.content as Multipart
            (0 until mp.count).sumOf { countAttachments(mp.getBodyPart(it)) }
        } else if ("attachment".equals(p.disposition, true) || (p.fileName != null && !p.isMimeType("text/*"))) {
            1
        } else {
            0
        }
    }.getOrDefault(0)

    private fun preview(m: javax.mail.Message): String {
        val t = findText(m, true) ?: return ""
        val txt = if (t.second) htmlToText(t.first) else t.first
        // Quoted reply lines are left out of the preview.
        return txt.lines().filterNot { it.trimStart().startsWith(">") }.joinToString(" ")
            .replace(Regex("\\s+"), " ").trim().take(300)
    }
}

private val FOLDER_SORT = linkedMapOf(
    SpecialUse.INBOX to 0, SpecialUse.DRAFTS to 1, SpecialUse.SENT to 2, SpecialUse.ARCHIVE to 3,
    SpecialUse.SNOOZED to 4, SpecialUse.JUNK to 5, SpecialUse.TRASH to 6, SpecialUse.ALL to 7,
)
