package app.lorlaro.mail.mail

import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.AttachmentInfo
import com.sun.mail.imap.IMAPFolder
import com.sun.mail.imap.IMAPStore
import java.util.Date
import java.util.Properties
import javax.mail.Flags
import javax.mail.Multipart
import javax.mail.Part
import javax.mail.Session
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import javax.mail.search.HeaderTerm
import kotlin.jvm.internal.Ref

class MailClient {
    /**
     * Walks the MIME tree depth-first and builds part ids as dotted 1-based paths, e.g. "1.2.1".
     * Only the first HTML and the first plain-text body that is not an attachment are kept. Any
     * later ones, and plain text that has a file name, fall to the attachment list. Unknown sizes
     * (negative) are stored as 0.
     */
    private fun remoteDraftWalk(
        p: javax.mail.Part,
        id: String,
        html: Ref.ObjectRef<String?>,
        text: Ref.ObjectRef<String?>,
        atts: ArrayList<AttachmentInfo>,
    ) {
        val disp = p.disposition
        when {
            p.isMimeType("multipart/*") -> {
                val mp = p.content as Multipart
                for (i in 0 until mp.count) remoteDraftWalk(mp.getBodyPart(i), "$id.${i + 1}", html, text, atts)
            }
            // Descend into an embedded message unless it is marked as an attachment.
            p.isMimeType("message/rfc822") && !disp.equals(Part.ATTACHMENT, true) ->
                remoteDraftWalk(p.content as javax.mail.Part, "$id.1", html, text, atts)
            p.isMimeType("text/html") && !disp.equals(Part.ATTACHMENT, true) && html.element == null ->
                html.element = p.content as? String
            p.isMimeType("text/plain") && !disp.equals(Part.ATTACHMENT, true) && text.element == null &&
                p.fileName == null ->
                text.element = p.content as? String
            else -> atts.add(AttachmentInfo(decode(p.fileName ?: "attachment"), p.size.toLong().coerceAtLeast(0),
                p.contentType.substringBefore(';').trim().lowercase(), id))
        }
    }

    /**
     * Returns an empty list when reading the header fails. Non-Internet addresses are dropped, and
     * a non-blank display name gives "Name <addr>".
     */
    private fun remoteDraftAddresses(m: javax.mail.Message, t: javax.mail.Message.RecipientType): List<String> =
        runCatching {
            m.getRecipients(t)?.mapNotNull { (it as? InternetAddress)?.let { a ->
                a.address?.let { addr -> if (!a.personal.isNullOrBlank()) "${a.personal} <$addr>" else addr }
            } } ?: emptyList()
        }.getOrDefault(emptyList())

    /**
     * Delete the draft with `messageId` from `folderPath`, opening the folder read-write and closing it
     * without expunge afterwards, also when the removal fails.
     *
     * @param messageId the draft's Message-ID to remove.
     * @param folderPath the draft folder to open.
     * @param st the store to read `folderPath` from.
     * @throws Exception on folder/search/expunge failure.
     */
    private fun deleteDraft(messageId: String, folderPath: String, st: IMAPStore) {
        if (draftMessageIdKey(messageId) == null) return
        val f = st.getFolder(folderPath) as IMAPFolder
        f.open(javax.mail.Folder.READ_WRITE)
        try {
            val targets = draftMatches(f, messageId)
            requireDraftExpunge(st, targets)
            expungeDrafts(f, targets)
        } catch (e: Throwable) {
            // Closes without expunge, then rethrows the original error. A failed close cannot hide
            // it.
            runCatching { f.close(false) }
            throw e
        }
        runCatching { f.close(false) }
    }

    /**
     * Store `content` as the settings copy in the unsubscribed `Lorlaro` folder, replacing older copies.
     *
     * @param account the account whose address the message is from and to.
     * @param content the encrypted settings text to attach.
     * @param st an open authenticated store.
     */
    private fun saveSettingsCopy(account: Account, content: String, st: IMAPStore) {
        val f = st.getFolder("Lorlaro") as IMAPFolder
        if (!f.exists()) f.create(javax.mail.Folder.HOLDS_MESSAGES)
        runCatching { f.setSubscribed(false) }
        f.open(javax.mail.Folder.READ_WRITE)
        try {
            val msg = MimeMessage(Session.getInstance(Properties()))
            msg.setFrom(InternetAddress(account.email))
            msg.setRecipients(javax.mail.Message.RecipientType.TO, account.email)
            msg.setSubject("Lorlaro settings (encrypted)", "UTF-8")
            msg.sentDate = Date()
            msg.setHeader("X-Lorlaro-Settings", "1")
            val body = MimeBodyPart().apply {
                setText("Lorlaro keeps an encrypted copy of your settings here so a new phone or computer " +
                    "can restore them. Only your passphrase can open it. You can delete this folder to remove it.", "UTF-8")
            }
            val att = MimeBodyPart().apply {
                setText(content, "UTF-8")
                fileName = "lorlaro-settings.json"
                // This runs after setText and fileName, so it replaces the text/plain type that
                // setText set.
                setHeader("Content-Type", "application/json; charset=UTF-8")
            }
            msg.setContent(MimeMultipart().apply { addBodyPart(body); addBodyPart(att) })
            msg.setFlag(Flags.Flag.SEEN, true)
            // Collect the old copies, append the new one, and only then delete the old ones.
            val old = f.search(HeaderTerm("X-Lorlaro-Settings", "1"))
            // The search runs before the append, so the new copy is never among the old ones. If
            // the append fails, the old copies stay.
            f.appendMessages(arrayOf(msg))
            if (old.isNotEmpty()) {
                old.forEach { it.setFlag(Flags.Flag.DELETED, true) }
                // Expunge removes every message flagged deleted in this folder, not only the old
                // copies.
                f.expunge()
            }
        } finally { runCatching { f.close(true) } }
    }

    /** Fetch the newest settings copy in the `Lorlaro` folder with its sent time, or null when there is none. */
    private fun loadSettingsCopy(st: IMAPStore): Pair<String, Long>? {
        val f = st.getFolder("Lorlaro") as IMAPFolder
        if (!f.exists()) return null
        f.open(javax.mail.Folder.READ_ONLY)
        try {
            // Copies without a sent date count as 0, so any dated copy wins over them.
            val newest = f.search(HeaderTerm("X-Lorlaro-Settings", "1")).maxByOrNull { it.sentDate?.time ?: 0L } as? MimeMessage
                ?: return null
            val mp = newest.content as? Multipart ?: return null
            val parts = (0 until mp.count).map { mp.getBodyPart(it) }
            // The attachment is matched by exact file name. If none matches, the result is null.
            return parts.firstOrNull { it.fileName == "lorlaro-settings.json" }?.inputStream
                ?.readBytes()?.let { String(it, Charsets.UTF_8) }?.let { it to (newest.sentDate?.time ?: 0L) }
        } finally { runCatching { f.close(false) } }
    }

    /** Delete the `Lorlaro` folder holding the settings copy, if it exists. */
    private fun deleteSettingsCopy(st: IMAPStore) {
        val f = st.getFolder("Lorlaro") as IMAPFolder
        if (f.exists()) {
            // Closes the folder if it is open before the recursive delete.
            runCatching { if (f.isOpen) f.close(false) }
            f.delete(true)
        }
    }

}
