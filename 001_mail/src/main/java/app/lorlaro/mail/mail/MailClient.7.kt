package app.lorlaro.mail.mail

import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.AttachmentInfo
import app.lorlaro.mail.data.Body
import app.lorlaro.mail.data.Message
import com.sun.mail.imap.IMAPFolder
import com.sun.mail.imap.IMAPStore
import java.io.ByteArrayOutputStream
import java.io.File
import javax.mail.Flags
import javax.mail.Folder
import javax.mail.Multipart
import javax.mail.Part
import javax.mail.internet.MimeUtility

// ── MailClient ──────────────────────────────────────────────────────────────

class MailClient(private val cacheDir: File) {

    private fun body(msg: Message, st: IMAPStore): Body {
        // Closing with false never expunges, and a failed close is swallowed so it cannot replace
        // the result or an earlier exception.
        val f = st.getFolder(msg.folder) as IMAPFolder
        // Opening read-only keeps the server from marking the message \Seen while its content is
        // fetched.
        f.open(Folder.READ_ONLY)
        try {
            val m = f.getMessageByUID(msg.uid)
                ?: throw MailException("This message was moved or deleted on the server.")
            var html: String? = null; var text: String? = null; var ics: String? = null
            val atts = arrayListOf<AttachmentInfo>()
            val cids = hashMapOf<String, String>() // Content-Id -> safe uri

            fun walk(p: Part, id: String) {
                val disp = p.disposition?.lowercase()
                val name = p.fileName?.let { runCatching { MimeUtility.decodeText(it) }.getOrDefault(it) }
                val cid = (p.getHeader("Content-Id")?.firstOrNull())?.trim('<', '>')
                when {
                    // The first non-attachment HTML and plain-text parts win; later alternatives
                    // are skipped.
                    p.isMimeType("text/html") && disp != Part.ATTACHMENT && html == null ->
                        html = p.content as? String
                    p.isMimeType("text/plain") && disp != Part.ATTACHMENT && text == null ->
                        text = p.content as? String
                    p.isMimeType("text/calendar") && ics == null ->
                        ics = p.content as? String
                    disp == Part.ATTACHMENT || (name != null && disp != Part.INLINE) -> {
                        val safe = name ?: "attachment.bin"
                        atts += AttachmentInfo(id, safe, runCatching { p.size }.getOrDefault(-1), p.contentType?.substringBefore(";")?.trim() ?: "application/octet-stream")
                        if (cid != null) cids[cid] = "cid-safe://$id"
                    }
                    disp == Part.INLINE && cid != null -> cids[cid] = id
                    p.isMimeType("multipart/*") -> (p.content as Multipart).let { mp ->
                        for (i in 0 until mp.count) walk(mp.getBodyPart(i), "$id.${i + 1}")
                    }
                    // A real attachment is often type-only ("application/x-lzh") with no
                    // Content-Disposition or filename; only treat plain text leaves as body.
                    else -> {
                        if (p.contentType.lowercase().startsWith("text/") && text == null)
                            text = runCatching { p.content as? String }.getOrNull()
                        else
                            atts += AttachmentInfo(id, name ?: "attachment", runCatching { p.size }.getOrDefault(-1),
                                p.contentType?.substringBefore(";")?.trim() ?: "application/octet-stream")
                    }
                }
            }
            // Part ids start at "0" for the message itself and add a 1-based ".n" per multipart
            // child, so "0.2.1" is the first child of the second child.
            walk(m, "0")
            // rewrite inline cid references to their resolved uris
            for ((cid, uri) in cids) html = html?.replace("cid:$cid", uri)
            return Body(html, text, atts, ics)
        } finally { runCatching { f.close(false) }
        }
    }

    // ── attachments, flags, move/delete ──

    private fun attachment(msg: Message, a: Account, info: AttachmentInfo, st: IMAPStore): File {
        val f = st.getFolder(msg.folder) as IMAPFolder
        f.open(Folder.READ_ONLY)
        try {
            val m = f.getMessageByUID(msg.uid)
                ?: throw MailException("This message was moved or deleted on the server.")
            var target: Part? = null
            fun walk(p: Part, id: String) {
                // Ids are built the same way as in body(), so an info.part from that walk names
                // the same part here; the first match stops descent.
                if (id == info.part) { target = p; return }
                if (p.isMimeType("multipart/*")) (p.content as Multipart).let { mp -> for (i in 0 until mp.count) walk(mp.getBodyPart(i), "$id.${i + 1}") }
                else if (p.isMimeType("message/rfc822")) walk(p.content as Part, "$id.1")
            }
            walk(m, "0")
            val part = target ?: throw MailException("Attachment not found")
            // A uid only names the same message while the folder's uidValidity is unchanged, so
            // both go to the cache.
            return AttachmentDownloadCache.fetch(cacheDir, a.id, msg.folder, f.uidValidity, msg.uid, info.part, info.name) { part.inputStream }
        } finally { runCatching { f.close(false) } }
    }

    private fun setFlag(folder: String, uids: List<Long>, flag: Flags.Flag, on: Boolean, st: IMAPStore) {
        val f = st.getFolder(folder) as IMAPFolder
        f.open(Folder.READ_WRITE)
        try {
            // UIDs no longer in the folder come back null and are dropped; with none left, no flag
            // command is sent.
            val msgs = f.getMessagesByUID(uids.toLongArray()).filterNotNull().toTypedArray()
            if (msgs.isNotEmpty()) f.setFlags(msgs, javax.mail.Flags(flag), on)
        } finally { runCatching { f.close(false) } }
    }

    private fun move(folder: String, uids: List<Long>, dest: String, st: IMAPStore) {
        val f = st.getFolder(folder) as IMAPFolder
        f.open(Folder.READ_WRITE)
        try {
            val msgs = f.getMessagesByUID(uids.toLongArray()).filterNotNull().toTypedArray()
            if (msgs.isEmpty()) return
            val target = st.getFolder(dest)
            // Without MOVE, the copy runs first so a failed copy leaves the originals in place;
            // only the copied messages are then flagged and expunged.
            if (st.hasCapability("MOVE")) f.moveMessages(msgs, target)
            else { f.copyMessages(msgs, target); f.setFlags(msgs, javax.mail.Flags(javax.mail.Flags.Flag.DELETED), true); f.expunge(msgs) }
        } finally { runCatching { f.close(false) } }
    }

    private fun expungeMessages(folder: String, uids: List<Long>, st: IMAPStore) {
        val f = st.getFolder(folder) as IMAPFolder
        f.open(Folder.READ_WRITE)
        try {
            val msgs = f.getMessagesByUID(uids.toLongArray()).filterNotNull().toTypedArray()
            if (msgs.isNotEmpty()) { f.setFlags(msgs, javax.mail.Flags(javax.mail.Flags.Flag.DELETED), true); f.expunge(msgs) }
        } finally { runCatching { f.close(false) } }
    }

    // ── folder management ──

    private fun createFolder(name: String, st: IMAPStore): String {
        val f = st.getFolder(name)
        // An existing folder is accepted as is.
        if (!f.exists() && !f.create(Folder.HOLDS_MESSAGES)) throw MailException("The server didn't allow creating \"$name\".")
        return f.fullName
    }

    private fun source(msg: Message, st: IMAPStore): String {
        val f = st.getFolder(msg.folder) as IMAPFolder
        f.open(Folder.READ_ONLY)
        try {
            val m = f.getMessageByUID(msg.uid)
                ?: throw MailException("This message was moved or deleted on the server.")
            val bos = java.io.ByteArrayOutputStream(); m.writeTo(bos)
            val bytes = bos.toByteArray()
            // Only the first 512 * 1024 = 524288 bytes are decoded; a UTF-8 sequence cut at that
            // edge becomes a replacement character.
            return String(bytes, 0, minOf(bytes.size, 512 * 1024), Charsets.UTF_8)
        } finally { runCatching { f.close(false) } }
    }

    // ── save raw message source ──

    private fun saveRaw(msg: Message, out: File, st: IMAPStore): File {
        val f = st.getFolder(msg.folder) as IMAPFolder
        f.open(Folder.READ_ONLY)
        try {
            val m = f.getMessageByUID(msg.uid)
                ?: throw MailException("This message was moved or deleted on the server.")
            out.parentFile?.mkdirs()
            // Unlike source(), the whole message is written.
            out.outputStream().buffered().use { m.writeTo(it) }
            return out
        } finally { runCatching { f.close(false) } }
    }
}
