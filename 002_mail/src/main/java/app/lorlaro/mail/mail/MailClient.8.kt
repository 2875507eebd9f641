package app.lorlaro.mail.mail

import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.AttachmentInfo
import app.lorlaro.mail.data.Message

import com.sun.mail.imap.IMAPFolder
import com.sun.mail.imap.IMAPStore

import java.io.File
import javax.mail.FetchProfile
import javax.mail.Flags
import javax.mail.Multipart
import javax.mail.Part
import javax.mail.UIDFolder
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage
import javax.mail.search.BodyTerm
import javax.mail.search.FromStringTerm
import javax.mail.search.HeaderTerm
import javax.mail.search.OrTerm
import javax.mail.search.SearchTerm
import javax.mail.search.SubjectTerm
import kotlin.jvm.internal.Ref
import kotlin.ranges.coerceAtLeast

class MailClient {

    /** Reads the raw source of a message, capped at 512 KiB. */
    private fun loadSource(msg: Message, st: IMAPStore): String {
        val f = st.getFolder(msg.folder) as IMAPFolder
        // Read-only access, and close(false) below, leave the message's flags unchanged.
        f.open(javax.mail.Folder.READ_ONLY)
        try {
            val m = f.getMessageByUID(msg.uid)
                ?: throw MailException("This message was moved or deleted on the server.")
            // The whole message is written out first, and the 512 KiB cap then counts bytes, not
            // characters.
            return java.io.ByteArrayOutputStream().also { m.writeTo(it) }
                .let { it.toByteArray().let { b -> String(b, 0, minOf(b.size, 512 * 1024)) } }
        } finally { runCatching { f.close(false) } }
    }

    private fun saveRawTo(msg: Message, out: File, st: IMAPStore): File {
        val f = st.getFolder(msg.folder) as IMAPFolder; f.open(javax.mail.Folder.READ_ONLY)
        try {
            val m = f.getMessageByUID(msg.uid) ?: throw MailException("This message was moved or deleted on the server.")
            out.parentFile?.mkdirs(); out.outputStream().buffered().use { m.writeTo(it) }
            return out
        } finally { runCatching { f.close(false) } }
    }

    /** Server-side search of sender, subject and body; keeps the last 100 hits. */
    private fun searchFolder(path: String, q: String, account: Account, st: IMAPStore): List<Message> {
        val f = st.getFolder(path) as IMAPFolder; f.open(javax.mail.Folder.READ_ONLY)
        try {
            // Match the query against sender, subject or body.
            val term = OrTerm(
                arrayOf<SearchTerm>(
                    FromStringTerm(q),
                    SubjectTerm(q),
                    BodyTerm(q)
                )
            )
            // The search returns hits in folder order, so takeLast keeps the newest by sequence
            // number; 250 hits leave hits 151 to 250.
            return f.search(term).toList().takeLast(100).toTypedArray().let { msgs ->
                val fp = FetchProfile()
                fp.add(UIDFolder.FetchProfileItem.UID); fp.add(FetchProfile.Item.FLAGS)
                fp.add(FetchProfile.Item.ENVELOPE); fp.add(FetchProfile.Item.CONTENT_INFO)
                fp.add(FetchProfile.Item.SIZE); fp.add("List-Unsubscribe"); fp.add("Precedence")
                // One batched fetch loads UIDs, flags, envelopes and the two headers before
                // header() reads them, instead of one round trip per message.
                f.fetch(msgs, fp)
                // A message that fails to convert is dropped so the rest of the results still come
                // back.
                msgs.mapNotNull { m -> runCatching { header(account, path, f.getUID(m), m as MimeMessage) }.getOrNull() }
            }
        } finally { runCatching { f.close(false) } }
    }

    /** Tolerant address splitting that won't throw on sloppy `To:` values. */
    private fun parseAddresses(l: List<String>): Array<InternetAddress> =
        l.flatMap { runCatching { InternetAddress.parse(it, false).toList() }.getOrDefault(emptyList()) }.toTypedArray()

    /** Next link in an exception's cause chain. */
    private fun causeOf(t: Throwable): Throwable? = t.cause

    /** Message text of an exception, empty if it has none. */
    private fun messageOf(t: Throwable): CharSequence = (t.message ?: "")

    /** Files a sent message into the Sent folder, marked as read. */
    private fun appendSent(sentFolder: String, m: MimeMessage, st: IMAPStore) {
        // SEEN is set on the message before the append so the stored copy arrives already read.
        st.getFolder(sentFolder).appendMessages(arrayOf(m.apply { setFlag(Flags.Flag.SEEN, true) }))
    }

    private fun saveDraftTo(path: String, replaceId: String?, mime: MimeMessage, st: IMAPStore) {
        val f = st.getFolder(path) as IMAPFolder; f.open(javax.mail.Folder.READ_WRITE)
        try {
            // A null or blank id skips the removal; a failed removal is swallowed so the new draft
            // is still appended.
            if (replaceId?.isNotBlank() == true) {
                runCatching {
                    val hit = f.search(HeaderTerm("Message-ID", replaceId))
                    hit.forEach { it.setFlag(Flags.Flag.DELETED, true) }
                    f.expunge()
                }
            }
            mime.setFlag(Flags.Flag.DRAFT, true)
            f.appendMessages(arrayOf(mime))
        } finally { runCatching { f.close(true) } }
    }

    private fun deleteDraft(path: String, messageId: String, st: IMAPStore) {
        val f = st.getFolder(path) as IMAPFolder; f.open(javax.mail.Folder.READ_WRITE)
        try {
            val hit = f.search(HeaderTerm("Message-ID", messageId))
            if (hit.isNotEmpty()) { hit.forEach { it.setFlag(Flags.Flag.DELETED, true) }; f.expunge() }
        } finally { runCatching { f.close(true) } }
    }

    /** Recipients of the given type as display strings, "Name <address>" when a name is set. */
    private fun recipientAddresses(m: javax.mail.Message, t: javax.mail.Message.RecipientType): List<String> =
        runCatching {
            // A missing header yields null, which becomes an empty list; entries without an
            // address are skipped.
            m.getRecipients(t)?.mapNotNull { r ->
                (r as? InternetAddress)?.let { ia ->
                    ia.address?.let { addr ->
                        val pn = ia.personal?.takeIf { it.isNotBlank() }
                        if (pn != null) "$pn <$addr>" else addr
                    }
                }
            }.orEmpty()
        }.getOrDefault(emptyList())

    // Recursively flatten multiparts and nested messages; the first non-attachment text/html
    // and text/plain parts become the bodies, everything else is listed as an attachment.
    private fun walkPart(html: Ref.ObjectRef<String?>, text: Ref.ObjectRef<String?>,
                         atts: ArrayList<AttachmentInfo>, p: Part, id: String) {
        val disp = p.disposition
        when {
            p.isMimeType("multipart/*") -> {
                val mp = p.content as Multipart
                // Child ids are dotted and start at 1, so the second child of "1" is "1.2".
                for (i in 0 until mp.count) walkPart(html, text, atts, mp.getBodyPart(i), "$id.${i + 1}")
            }
            // A forwarded message marked as an attachment falls through to the attachment list
            // instead of being opened.
            p.isMimeType("message/rfc822") && !"attachment".equals(disp, true) ->
                walkPart(html, text, atts, (p.content as Part), "$id.1")
            // Only the first inline HTML part becomes the body; later ones are listed as
            // attachments.
            p.isMimeType("text/html") && !"attachment".equals(disp, true) && html.element == null ->
                html.element = p.content as? String
            // A plain-text part that carries a filename is treated as an attachment.
            p.isMimeType("text/plain") && !"attachment".equals(disp, true) && text.element == null && p.fileName == null ->
                text.element = p.content as? String
            else -> atts.add(
                AttachmentInfo(
                    filename = decode(p.fileName ?: "attachment"),
                    size = p.size.toLong().coerceAtLeast(0),
                    mimeType = p.contentType.substringBefore(';').trim().lowercase(),
                    partId = id,
                )
            )
        }
    }
}
