package app.lorlaro.mail.mail

import app.lorlaro.mail.data.AttachmentInfo
import app.lorlaro.mail.data.Body
import app.lorlaro.mail.data.Message
import com.sun.mail.imap.IMAPFolder
import com.sun.mail.imap.IMAPStore
import java.io.File
import java.util.Base64
import javax.mail.Flags
import javax.mail.Multipart
import javax.mail.Part
import javax.mail.internet.MimeBodyPart

class MailClient(private val cacheDir: File) {

    // --- IMAP helpers ---

    private fun setFlagOnServer(path: String, uids: List<Long>, flag: Flags.Flag, value: Boolean, st: IMAPStore) {
        val f = st.getFolder(path) as IMAPFolder
        f.open(javax.mail.Folder.READ_WRITE)
        try {
            // UIDs no longer on the server come back as null and are dropped.
            val msgs = f.getMessagesByUID(uids.toLongArray()).filterNotNull().toTypedArray()
            if (msgs.isNotEmpty()) f.setFlags(msgs, Flags(flag), value)
        } finally { runCatching { f.close(false) } }
    }

    private fun moveOnServer(from: String, uids: List<Long>, to: String, st: IMAPStore) {
        val f = st.getFolder(from) as IMAPFolder
        f.open(javax.mail.Folder.READ_WRITE)
        try {
            val msgs = f.getMessagesByUID(uids.toLongArray()).filterNotNull().toTypedArray()
            if (msgs.isEmpty()) return
            val dest = st.getFolder(to)
            // Without MOVE, the copy is followed by delete and expunge of just these messages.
            if (st.hasCapability("MOVE")) f.moveMessages(msgs, dest) else {
                f.copyMessages(msgs, dest); f.setFlags(msgs, Flags(Flags.Flag.DELETED), true); f.expunge(msgs)
            }
        } finally { runCatching { f.close(false) } }
    }

    private fun expungeOnServer(path: String, uids: List<Long>, st: IMAPStore) {
        val f = st.getFolder(path) as IMAPFolder
        f.open(javax.mail.Folder.READ_WRITE)
        try {
            val msgs = f.getMessagesByUID(uids.toLongArray()).filterNotNull().toTypedArray()
            if (msgs.isNotEmpty()) { f.setFlags(msgs, Flags(Flags.Flag.DELETED), true); f.expunge(msgs) }
        } finally { runCatching { f.close(false) } }
    }

    private fun createFolderOnServer(name: String, st: IMAPStore): String {
        val folder = st.getFolder(name)
        if (!folder.exists() && !folder.create(javax.mail.Folder.HOLDS_MESSAGES)) throw MailException("The server didn't allow creating \"$name\".")
        return folder.fullName
    }

    private fun bodyFromMessage(msg: Message, st: IMAPStore): Body {
        val f = st.getFolder(msg.folder) as IMAPFolder
        f.open(javax.mail.Folder.READ_ONLY)
        try {
            val m = f.getMessageByUID(msg.uid) ?: throw MailException("This message was moved or deleted on the server.")
            var html: String? = null; var text: String? = null; var ics: String? = null
            val atts = mutableListOf<AttachmentInfo>(); val cids = hashMapOf<String, String>()
            // Collects the html/text bodies, the calendar invite, inline images and attachments
            fun walk(p: Part, id: String) {
                val disp = p.disposition; val fn = p.fileName
                when {
                    // Child ids append a 1-based index, for example "0.2.1". attachmentFromMessage
                    // must number parts the same way or info.part stops matching.
                    p.isMimeType("multipart/*") -> { val mp = p.content as Multipart; for (i in 0 until mp.count) walk(mp.getBodyPart(i), "$id.${i + 1}") }
                    p.isMimeType("message/rfc822") && !Part.ATTACHMENT.equals(disp, true) -> walk(p.content as Part, "$id.1")
                    p.isMimeType("text/calendar") || p.isMimeType("application/ics") || (fn?.lowercase()?.endsWith(".ics") == true) -> {
                        if (ics == null) ics = runCatching { p.inputStream.use { it.readBytes().toString(Charsets.UTF_8) } }.getOrNull()
                        // Only the first calendar part fills ics. It is listed as an attachment
                        // only when it has a file name or an attachment disposition.
                        if (Part.ATTACHMENT.equals(disp, true) || fn != null) atts += AttachmentInfo(decode(fn ?: "invite.ics"), p.size.toLong().coerceAtLeast(0), "text/calendar", id)
                    }
                    p.isMimeType("text/html") && !Part.ATTACHMENT.equals(disp, true) && html == null -> html = p.content as? String
                    // A text part with a file name is an attachment, not the body. Only the first
                    // HTML and first plain part are kept.
                    p.isMimeType("text/plain") && !Part.ATTACHMENT.equals(disp, true) && text == null && p.fileName == null -> text = p.content as? String
                    (p as? MimeBodyPart)?.contentID?.trim('<', '>')
                        ?.takeIf { p.isMimeType("image/*") && !Part.ATTACHMENT.equals(disp, true) }
                        ?.let { cid ->
                            runCatching {
                                // An image with a Content-ID and no attachment disposition always
                                // takes this branch. The non-null Result means it is never listed
                                // as an attachment, even when it is 3,000,000 bytes or more or
                                // unreadable.
                                val bytes = (p as MimeBodyPart).inputStream.use { it.readBytes() }
                                if (bytes.size < 3_000_000) cids[cid] = "data:${p.contentType.substringBefore(';').trim()};base64,${Base64.getEncoder().encodeToString(bytes)}"
                            }
                        } != null -> Unit
                    else -> atts += AttachmentInfo(decode(p.fileName ?: "attachment"), p.size.toLong().coerceAtLeast(0), p.contentType.substringBefore(';').trim().lowercase(), id)
                }
            }
            walk(m, "0")
            // Substitution runs only after the whole tree is walked, because an inline image can
            // come before or after the HTML part. For example, "cid:logo" becomes
            // "data:image/png;base64,…".
            cids.forEach { (cid, uri) -> html = html?.replace("cid:$cid", uri) }
            return Body(html, text, atts, ics)
        } finally { runCatching { f.close(false) } }
    }

    private fun attachmentFromMessage(msg: Message, info: AttachmentInfo, st: IMAPStore): File {
        val f = st.getFolder(msg.folder) as IMAPFolder
        f.open(javax.mail.Folder.READ_ONLY)
        try {
            val m = f.getMessageByUID(msg.uid) ?: throw MailException("This message was moved or deleted on the server.")
            var found: Part? = null
            fun find(p: Part, id: String) {
                // The id is checked before descending, so an attached message/rfc822 is returned
                // whole rather than walked into.
                if (id == info.part) { found = p; return }
                when {
                    p.isMimeType("multipart/*") -> { val mp = p.content as Multipart; for (i in 0 until mp.count) find(mp.getBodyPart(i), "$id.${i + 1}") }
                    p.isMimeType("message/rfc822") -> find(p.content as Part, "$id.1")
                }
            }
            find(m, "0")
            val part = found ?: throw MailException("Attachment not found")
            val dir = File(cacheDir, "attachments/${msg.uid}").apply { mkdirs() }
            // Characters illegal in file names become "_", for example "a/b:c.pdf" becomes
            // "a_b_c.pdf". The same name under one UID overwrites.
            val out = File(dir, info.name.replace(Regex("[\\\\/:*?\"<>|]"), "_"))
            part.inputStream.use { inp -> out.outputStream().use { inp.copyTo(it) } }
            return out
        } finally { runCatching { f.close(false) } }
    }
}
