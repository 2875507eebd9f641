package app.lorlaro.mail.mail

import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.Attachment
import app.lorlaro.mail.data.AttachmentInfo
import app.lorlaro.mail.data.Body
import app.lorlaro.mail.data.Message
import app.lorlaro.mail.data.Outgoing
import com.sun.mail.imap.IMAPFolder
import java.io.File
import java.util.Date

import javax.activation.DataHandler
import javax.activation.FileDataSource
import javax.mail.Flags
import javax.mail.Multipart
import javax.mail.Part
import javax.mail.Session
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import javax.mail.internet.MimeUtility
import javax.mail.search.BodyTerm

/**
 * IMAP read + SMTP send, backed by JavaMail.
 */
class MailClient {

    // ---------------- Message body ----------------

    /**
     * Depth-first search for the first non-attachment text part; returns the text and whether it is HTML.
     * Inside multipart/alternative, text/plain is tried first when [plainFirst], otherwise text/html.
     */
    private fun findText(p: Part, plainFirst: Boolean): Pair<String, Boolean>? {
        return when {
            // A missing disposition compares unequal to "attachment", so inline and
            // undispositioned text both qualify.
            p.isMimeType("text/plain") && !p.disposition.equals(Part.ATTACHMENT, true) ->
                (p.content as? String ?: return null) to false
            p.isMimeType("text/html") && !p.disposition.equals(Part.ATTACHMENT, true) ->
                (p.content as? String ?: return null) to true
            p.isMimeType("multipart/alternative") -> {
                val mp = p.content as Multipart
                // prefer plain if plainFirst, else html
                val order = (0 until mp.count).map { mp.getBodyPart(it) }
                val ordered =
                    if (plainFirst)
                        // sortedBy is stable, so parts other than the preferred type keep their
                        // original order.
                        order.sortedBy { if (it.isMimeType("text/plain")) 0 else 1 }
                    else order.sortedBy { if (it.isMimeType("text/html")) 0 else 1 }
                // If the preferred type gives nothing, the remaining alternatives, including
                // nested multiparts, are still tried.
                for (bp in ordered) findText(bp, plainFirst)?.let { return it }
                null
            }
            p.isMimeType("multipart/*") -> {
                val mp = p.content as Multipart
                (0 until mp.count).firstNotNullOfOrNull { findText(mp.getBodyPart(it), plainFirst) }
            }
            p.isMimeType("message/rfc822") -> findText(p.content as Part, plainFirst)
            else -> null
        }
    }

    suspend fun body(a: Account, msg: Message): Body = withStore(a) { st ->
        (st.getFolder(msg.folderPath) as IMAPFolder).use { f ->
            f.open(javax.mail.Folder.READ_ONLY)
            val imapMsg = f.getMessageByUID(msg.uid)
                ?: return@withStore Body(msg.uid, "", isHtml = false)
            // A message that isn't a MimeMessage may carry one as its content.
            val mime = imapMsg as? MimeMessage
                ?: ((imapMsg.content) as? MimeMessage)
            val part =
                if (mime != null)
                    // HTML is preferred, with the plain-first search as the fallback.
                    findText(mime, false) ?: findText(mime, true)
                else
                    findText(imapMsg as Part, false) ?: findText(imapMsg, true)
            Body(msg.uid, part?.first.orEmpty(), part?.second == true)
        }
    }

    suspend fun attachment(a: Account, msg: Message, info: AttachmentInfo): File = withStore(a) { st ->
        (st.getFolder(msg.folderPath) as IMAPFolder).use { f ->
            f.open(javax.mail.Folder.READ_ONLY)
            val imapMsg = f.getMessageByUID(msg.uid) ?: error("Message not found")
            // partIndex is a position in the list mimeWalkAttachments returns, so it must be
            // counted in the same walk order that produced the AttachmentInfo.
            val part = mimeWalkAttachments(imapMsg as Part)
                .getOrNull(info.partIndex) ?: error("Attachment not found")
            val name = Mime.sanitizeFilename(info.name)
            // The name is sanitized before it becomes a path, and the UID prefix keeps same-named
            // attachments of different messages apart.
            val out = File(context.cacheDir, "open/${msg.uid}-$name")
            out.parentFile?.mkdirs()
            // The cached copy is reused only when its length equals info.size; any other length
            // downloads the part again and overwrites the file.
            if (!out.exists() || out.length() != info.size.toLong()) {
                val raw = part.inputStream.readBytes()
                java.nio.file.Files.write(out.toPath(), raw)
            }
            out
        }
    }

    // ---------------- Flags / messages ----------------

    suspend fun setFlag(a: Account, path: String, uids: List<Long>, flag: Flags.Flag, value: Boolean) {
        withStore(a) { st ->
            (st.getFolder(path) as IMAPFolder).use { f ->
                f.open(javax.mail.Folder.READ_WRITE)
                // UIDs no longer in the folder come back as null and are dropped.
                val jm = f.getMessagesByUID(uids.toLongArray())
                    .filterNotNull()
                f.setFlags(jm.toTypedArray(), Flags(flag), value)
            }
        }
    }

    suspend fun move(a: Account, from: String, uids: List<Long>, to: String) {
        withStore(a) { st ->
            (st.getFolder(from) as IMAPFolder).use { src ->
                src.open(javax.mail.Folder.READ_WRITE)
                val dest = st.getFolder(to)
                if (!dest.exists()) dest.create(javax.mail.Folder.HOLDS_MESSAGES)
                val jm = src.getMessagesByUID(uids.toLongArray())
                    .filterNotNull()
                // Copy runs before the delete flag, so a failed copy leaves the source messages
                // unflagged; originals stay until expunge.
                src.copyMessages(jm.toTypedArray(), dest)
                src.setFlags(jm.toTypedArray(), Flags(Flags.Flag.DELETED), true)
            }
        }
    }

    suspend fun expunge(a: Account, path: String, uids: List<Long>) {
        withStore<Unit>(a) { st ->
            (st.getFolder(path) as IMAPFolder).use { f ->
                f.open(javax.mail.Folder.READ_WRITE)
                val jm = f.getMessagesByUID(uids.toLongArray())
                    .filterNotNull()
                f.setFlags(jm.toTypedArray(), Flags(Flags.Flag.DELETED), true)
                // EXPUNGE removes every message in the folder flagged deleted, not only the ones
                // flagged here, including those flagged by move.
                f.expunge()
            }
        }
    }

    suspend fun createFolder(a: Account, name: String): String = withStore(a) { st ->
        val default = st.defaultFolder
        val folder = default.getFolder(name)
        if (folder.exists()) {
            folder.fullName
        } else {
            val ok = folder.create(javax.mail.Folder.HOLDS_MESSAGES)
            // A refused create throws IllegalStateException instead of returning a name.
            check(ok) { "IMAP server refused to create folder: $name" }
            folder.fullName
        }
    }

    // ---------------- Source / save / search ----------------

    suspend fun source(a: Account, msg: Message): String = withStore(a) { st ->
        (st.getFolder(msg.folderPath) as IMAPFolder).use { f ->
            f.open(javax.mail.Folder.READ_ONLY)
            val imapMsg = f.getMessageByUID(msg.uid) ?: return@withStore ""
            val out = java.io.ByteArrayOutputStream()
            imapMsg.writeTo(out)
            // Bytes that are not valid UTF-8 become replacement characters.
            return@withStore out.toString(Charsets.UTF_8)
        }
    }

    suspend fun saveRaw(a: Account, msg: Message, out: File): File = withStore(a) { st ->
        (st.getFolder(msg.folderPath) as IMAPFolder).use { f ->
            f.open(javax.mail.Folder.READ_ONLY)
            val imapMsg = f.getMessageByUID(msg.uid) ?: error("Message not found")
            out.parentFile?.mkdirs()
            out.outputStream().use { imapMsg.writeTo(it) }
            out
        }
    }

    suspend fun search(a: Account, path: String, q: String): List<Message> = withStore(a) { st ->
        st.getFolder(path).use { f ->
            f.open(javax.mail.Folder.READ_ONLY)
            // Full-text body search; falls back to all messages if the server rejects it
            val body = BodyTerm(q)
            // Any failure, not only rejection, returns every message in the folder.
            val results = try { f.search(body) } catch (_: Throwable) { f.messages }
            return@withStore results.mapNotNull {
                // Headers are fetched one message at a time, and messages with no fetched headers
                // are dropped.
                fetchHeaders(f, arrayOf(it), path, a).firstOrNull()
            }
        }
    }

    fun buildMime(a: Account, o: Outgoing, htmlBody: String?, plainBody: String): MimeMessage
    {
        val session = Session.getInstance(smtpProps(a.smtp))
        val m = MimeMessage(session)
        val fromEmail = o.fromEmail?.takeIf { it.isNotBlank() } ?: a.email
        // A custom sender uses its own name, falling back to the account's; blank names become
        // null, so no display name is written.
        val fromName = (if (o.fromEmail.isNullOrBlank()) a.displayName else (o.fromName ?: a.displayName))
            ?.takeIf { it.isNotBlank() }
        m.setFrom(InternetAddress(fromEmail, fromName, "UTF-8"))
        m.setRecipients(MimeMessage.RecipientType.TO, buildMimeParse(o.to))
        if (o.cc.isNotEmpty()) m.setRecipients(MimeMessage.RecipientType.CC, buildMimeParse(o.cc))
        if (o.bcc.isNotEmpty()) m.setRecipients(MimeMessage.RecipientType.BCC, buildMimeParse(o.bcc))
        m.setSubject(o.subject, "UTF-8")
        m.sentDate = Date()
        o.inReplyTo?.let { m.setHeader("In-Reply-To", it) }
        o.references?.let { m.setHeader("References", it) }
        if (o.highPriority) {
            m.setHeader("X-Priority", "1")
            m.setHeader("Importance", "high")
        }
        // The receipt goes to the account address even when a custom sender is used.
        if (o.receipt) m.setHeader("Disposition-Notification-To", a.email)
        m.setHeader("X-Mailer", "Lorlaro for Android")

        // body part: plain text alone, or an alternative of plain with calendar or html
        val cal = o.calendar
        val contentPart: MimeBodyPart
        // A calendar body takes precedence, and htmlBody is ignored when one is present.
        if (cal != null) {
            val alt = MimeMultipart("alternative").also {
                it.addBodyPart(MimeBodyPart().apply { setText(plainBody, "UTF-8") })
                it.addBodyPart(MimeBodyPart().apply {
                    setContent(
                        cal,
                        "text/calendar; charset=UTF-8; method=${o.calendarMethod ?: "REPLY"}"
                    )
                    // Setting this header explicitly keeps saveChanges from choosing its own
                    // encoding for the calendar part.
                    setHeader("Content-Transfer-Encoding", "8bit")
                })
            }
            contentPart = MimeBodyPart().apply { setContent(alt) }
        } else if (htmlBody != null) {
            val alt = MimeMultipart("alternative").also {
                it.addBodyPart(MimeBodyPart().apply { setText(plainBody, "UTF-8") })
                it.addBodyPart(MimeBodyPart().apply {
                    setContent(htmlBody, "text/html; charset=UTF-8")
                })
            }
            contentPart = MimeBodyPart().apply { setContent(alt) }
        } else {
            contentPart = MimeBodyPart().apply { setText(plainBody, "UTF-8") }
        }

        // attachments whose files exist
        val existingFiles: List<Pair<Attachment, File>> = o.attachments.mapNotNull { att ->
            val f = att.path?.let { File(it) }?.takeIf { it.exists() }
            f?.let { att to it }
        }

        if (existingFiles.isEmpty()) {
            if (htmlBody != null || cal != null) {
                // Without attachments, the alternative multipart becomes the message content
                // directly instead of sitting inside a one-part mixed.
                m.setContent(contentPart.content as MimeMultipart)
            } else {
                m.setText(plainBody, "UTF-8")
            }
        } else {
            val mixed = MimeMultipart("mixed")
            mixed.addBodyPart(contentPart)
            for ((att, file) in existingFiles) {
                mixed.addBodyPart(MimeBodyPart().apply {
                    dataHandler = DataHandler(FileDataSource(file))
                    // The name is RFC 2047 encoded so that non-ASCII names survive in the header.
                    fileName = MimeUtility.encodeText(att.name, "UTF-8", null)
                    disposition = Part.ATTACHMENT
                    // This is set after the data handler, so it replaces the type inferred from
                    // the file; a blank mime falls back to application/octet-stream.
                    setHeader("Content-Type",
                        "${att.mime.ifBlank { "application/octet-stream" }}; name=\"" +
                                MimeUtility.encodeText(att.name, "UTF-8", null) + "\"")
                })
            }
            m.setContent(mixed)
        }
        // Fills in Message-ID and the MIME headers before returning.
        m.saveChanges()
        return m
    }
}
