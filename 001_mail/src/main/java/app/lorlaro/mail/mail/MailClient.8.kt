package app.lorlaro.mail.mail

import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.Message
import com.sun.mail.imap.IMAPFolder
import com.sun.mail.imap.IMAPStore
import javax.mail.FetchProfile
import javax.mail.Flags
import javax.mail.UIDFolder
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage
import javax.mail.search.BodyTerm
import javax.mail.search.FromStringTerm
import javax.mail.search.OrTerm
import javax.mail.search.SearchTerm
import javax.mail.search.SubjectTerm

class MailClient(private val accountStore: AccountStore) {

    // Unparseable entries are skipped instead of failing the whole list.
    private fun parseAddresses(l: List<String>): Array<InternetAddress> =
        l.flatMap { s -> runCatching { InternetAddress.parse(s, false).toList() }.getOrDefault(emptyList()) }.toTypedArray()

        private fun searchInStore(path: String, q: String, a: Account, st: IMAPStore): List<Message> {
            val f = st.getFolder(path) as IMAPFolder
            f.open(javax.mail.Folder.READ_ONLY)
            try {
                val term: SearchTerm = OrTerm(arrayOf(FromStringTerm(q), SubjectTerm(q), BodyTerm(q)))
                // Search results come in message-number order, so this keeps the 100 most recently
                // added matches.
                val found = f.search(term).takeLast(100).toTypedArray()
                val fp = FetchProfile()
                fp.add(UIDFolder.FetchProfileItem.UID)
                fp.add(FetchProfile.Item.FLAGS)
                fp.add(FetchProfile.Item.ENVELOPE)
                fp.add(FetchProfile.Item.CONTENT_INFO)
                fp.add(FetchProfile.Item.SIZE)
                fp.add("List-Unsubscribe")
                fp.add("Precedence")
                f.fetch(found, fp)
                return found.mapNotNull { m -> runCatching { header(a, path, f.getUID(m), m as MimeMessage) }.getOrNull() }
            } finally {
                // Closing without expunge; a failed close must not hide an exception from the
                // search.
                runCatching { f.close(false) }
            }
        }

    private fun causeOf(it: Throwable): Throwable? = it.cause

    private fun messageOf(it: Throwable): CharSequence = it.message ?: ""

    private fun appendSent(sentFolder: String, m: MimeMessage, st: IMAPStore) {
        val f = st.getFolder(sentFolder)
        // Marked seen before appending, so the stored copy is not unread.
        m.setFlag(Flags.Flag.SEEN, true); f.appendMessages(arrayOf(m))
    }

    private fun saveDraftInStore(
        replaceId: String?,
        path: String,
        mime: MimeMessage,
        st: IMAPStore,
    ) {
        // Rejected before the folder is opened.
        if (replaceId != null && draftMessageIdKey(replaceId) == null) {
            throw MailException("The previous draft has an invalid Message-ID and cannot be safely replaced.")
        }
        val f = st.getFolder(path) as IMAPFolder
        f.open(javax.mail.Folder.READ_WRITE)
        try {
            val old = draftMatches(f, replaceId)
            // If this throws, nothing has been appended yet.
            requireDraftExpunge(st, old)
            mime.setFlag(Flags.Flag.DRAFT, true)
            f.appendMessages(arrayOf(mime))
            // Old drafts are expunged only after the new one is appended, so a failed append
            // leaves the previous draft in place.
            expungeDrafts(f, old)
        } finally {
            runCatching { f.close(false) }
        }
    }

    private fun addOwnAddress(
        seen: LinkedHashMap<String, OwnAddress>, raw: String?, name: String?,
        how: String, date: Long,
    ) {
        if (raw == null) return
        val bare = raw.trim().trim('<', '>').lowercase()
        if (!OwnAddresses.plausible(bare)) return
        val prev = seen[bare]
        seen[bare] = OwnAddress(
            address = bare,
            name = name?.takeIf { it.isNotBlank() } ?: prev?.name ?: "",
            how = ((prev?.how ?: "") + how).toSortedSet().joinToString(""),
            lastSeen = maxOf(date, prev?.lastSeen ?: 0L),
            count = (prev?.count ?: 0) + 1,
        )
    }

    private fun collectOwnAddresses(
        sentPath: String?, receivedPaths: List<String>, perFolder: Int,
        st: IMAPStore,
    ): List<OwnAddress> {
        val seen = LinkedHashMap<String, OwnAddress>()
        val targets = buildList {
            sentPath?.let { add(it to true) }
            receivedPaths.forEach { add(it to false) }
        }
        for ((path, isSent) in targets) {
            val f = runCatching { st.getFolder(path) as IMAPFolder }.getOrNull() ?: continue
            if (!runCatching { f.exists() }.getOrDefault(false)) continue
            f.open(javax.mail.Folder.READ_ONLY)
            try {
                val total = f.messageCount
                // The finally block still closes the folder when this skips ahead.
                if (total == 0) continue
                // Message numbers are 1-based and inclusive: with 500 messages and perFolder 200
                // this reads 301..500; with 50 messages it reads 1..50.
                val batch = f.getMessages(maxOf(1, total - perFolder + 1), total)
                val fp = FetchProfile()
                fp.add(FetchProfile.Item.ENVELOPE)
                OwnAddresses.headers.forEach { fp.add(it) }
                f.fetch(batch, fp)
                for (m in batch) runCatching {
                    val rcvd = (m.receivedDate ?: m.sentDate)?.time ?: 0L
                    if (isSent) {
                        val a = m.from?.firstOrNull() as? InternetAddress
                        addOwnAddress(seen, a?.address, a?.personal, "s", rcvd)
                    } else OwnAddresses.headers.forEach { hname ->
                        m.getHeader(hname)?.forEach { value ->
                            OwnAddresses.parse(value).forEach {
                                addOwnAddress(seen, it, null, "r", rcvd)
                            }
                        }
                    }
                }
            } finally {
                runCatching { f.close(false) }
            }
        }
        // The sort is stable, so equal lastSeen values keep insertion order, with sent-folder
        // addresses first.
        return seen.values.sortedByDescending { it.lastSeen }
    }
}
