package app.lorlaro.mail.mail

import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.AttachmentInfo
import app.lorlaro.mail.data.Body
import app.lorlaro.mail.data.Message
import app.lorlaro.mail.data.Outgoing
import java.io.File
import java.util.Date
import javax.activation.DataHandler
import javax.activation.FileDataSource
import javax.mail.Flags
import javax.mail.Folder
import javax.mail.Multipart
import javax.mail.Part
import javax.mail.Session
import javax.mail.UIDFolder
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import javax.mail.internet.MimeUtility

class MailClient {

	private fun preview(m: javax.mail.Message): String {
		val (raw, isHtml) = findText(m, plainFirst = true) ?: return ""
		// Lines starting with ">" are dropped so quoted replies do not fill the preview.
		val text = (if (isHtml) htmlToText(raw) else raw)
			.lines()
			.filterNot { it.trimStart().startsWith(">") }
			.joinToString(" ")
			.replace(Regex("""\s+"""), " ")
			.trim()
		// The preview is capped at 300 characters after whitespace is collapsed.
		return text.take(300)
	}

	// Returns the first readable text part and whether it is HTML.
	private fun findText(p: Part, plainFirst: Boolean): Pair<String, Boolean>? {
		if (p.isMimeType("text/plain") && !"attachment".equals(p.disposition, true))
			// Non-string content ends this part's search with null, and a parent multipart then
			// tries its next part.
			return (p.content as? String ?: return null) to false
		if (p.isMimeType("text/html") && !"attachment".equals(p.disposition, true))
			return (p.content as? String ?: return null) to true
		if (p.isMimeType("multipart/alternative")) {
			val mp = p.content as Multipart
			val parts = (0 until mp.count).map { mp.getBodyPart(it) }
			// sortedBy is stable, so parts of the same kind keep their original order after the
			// preferred type moves to the front.
			val order = if (plainFirst) parts.sortedBy { if (it.isMimeType("text/plain")) 0 else 1 }
			else parts.sortedBy { if (it.isMimeType("text/html")) 0 else 1 }
			order.forEach { findText(it, plainFirst)?.let { r -> return r } }
			return null
		}
		// Any other multipart is searched part by part, and the first readable text wins.
		// Alternative is handled above, so it never reaches here.
		if (p.isMimeType("multipart/*")) {
			val mp = p.content as Multipart
			for (i in 0 until mp.count) {
				findText(mp.getBodyPart(i), plainFirst)?.let { return it }
			}
		}
		if (p.isMimeType("message/rfc822")) {
			return findText(p.content as Part, plainFirst)
		}
		return null
	}

	// ── API ──

	suspend fun body(a: Account, msg: Message): Body {
		return withStore(a) { st ->
			val store = st
			val path = msg.path
			val uid = msg.uid
			val f = store.getFolder(path)
			try {
				f.open(Folder.READ_ONLY)
				val uf = f as UIDFolder
				val m = uf.getMessageByUID(uid) ?: error("No such message")
				val plain = mutableListOf<String>()
				val html = mutableListOf<String>()
				val items = mutableListOf<AttachmentInfo>()
				collect(m, items, plain, html)
				// Several text parts are joined with a blank line. When none were found the field
				// is null, not an empty string.
				val p = plain.joinToString("\n\n").ifEmpty { null }
				val h = html.joinToString("\n\n").ifEmpty { null }
				Body(p, h, items)
			} finally {
				// Closing with false leaves deleted messages unexpunged. Close errors are
				// swallowed so they cannot replace the result or the exception from the body.
				try { f.close(false) } catch (_: Exception) {}
			}
		}
	}

	suspend fun attachment(a: Account, msg: Message, info: AttachmentInfo): File {
		return withStore(a) { st ->
			val store = st
			val path = msg.path
			val uid = msg.uid
			val f = store.getFolder(path)
			try {
				f.open(Folder.READ_ONLY)
				val uf = f as UIDFolder
				val m = uf.getMessageByUID(uid) ?: error("No such message")
				val dir = File(a.context().cacheDir, "attachments")
				val out = File(dir, "${uid}_${info.num}_${info.name}")
				// The canonical-path check rejects names that resolve outside the attachments
				// directory, such as one containing "../". It runs before any directory or file is
				// created.
				if (!out.canonicalPath.startsWith(dir.canonicalPath + File.separator)) error("Invalid attachment name")
				out.parentFile?.mkdirs()
				val part = findAttachment(m, info.num) ?: error("No such attachment")
				part.inputStream.use { input -> out.outputStream().use { input.copyTo(it) } }
				out
			} finally {
				try { f.close(false) } catch (_: Exception) {}
			}
		}
	}

	suspend fun setFlag(a: Account, path: String, uids: List<Long>, flag: Flags.Flag, value: Boolean) {
		withStore(a) { st ->
			val store = st
			val f = store.getFolder(path)
			try {
				f.open(Folder.READ_WRITE)
				val uf = f as UIDFolder
				// UIDs no longer in the folder are skipped, and an empty result skips the server
				// call.
				val msgs = uids.mapNotNull { uf.getMessageByUID(it) as? MimeMessage }.toTypedArray<MimeMessage>()
				if (msgs.isNotEmpty()) f.setFlags(msgs, Flags(flag), value)
			} finally {
				try { f.close(false) } catch (_: Exception) {}
			}
		}
	}

	suspend fun move(a: Account, from: String, uids: List<Long>, to: String) {
		withStore(a) { st ->
			val store = st
			val src = store.getFolder(from)
			val dst = store.getFolder(to)
			try {
				src.open(Folder.READ_WRITE)
				val uf = src as UIDFolder
				val msgs = uids.mapNotNull { uf.getMessageByUID(it) as? MimeMessage }.toTypedArray<MimeMessage>()
				// The copy happens before the delete flag is set, so a failing copy throws before
				// any source message is marked deleted.
				if (msgs.isNotEmpty()) src.copyMessages(msgs, dst)
				if (msgs.isNotEmpty()) {
					src.setFlags(msgs, Flags(Flags.Flag.DELETED), true)
					src.expunge()
				}
			} finally {
				try { src.close(false) } catch (_: Exception) {}
			}
		}
	}

	suspend fun expunge(a: Account, path: String, uids: List<Long>) {
		withStore(a) { st ->
			val store = st
			val f = store.getFolder(path)
			try {
				f.open(Folder.READ_WRITE)
				val uf = f as UIDFolder
				val msgs = uids.mapNotNull { uf.getMessageByUID(it) as? MimeMessage }.toTypedArray<MimeMessage>()
				if (msgs.isNotEmpty()) {
					f.setFlags(msgs, Flags(Flags.Flag.DELETED), true)
					f.expunge()
				}
			} finally {
				try { f.close(false) } catch (_: Exception) {}
			}
		}
	}

	suspend fun createFolder(a: Account, name: String): String {
		return withStore(a) { st ->
			val store = st
			val delim = store.defaultFolder.getFolder("INBOX").separator.toString()
			// Slashes in the name become the server's separator, e.g. "a/b" becomes "a.b" when the
			// separator is ".".
			val path = if (delim != "/" && delim != "NIL") name.replace("/", delim) else name
			val f = store.getFolder(path)
			if (!f.exists()) f.create(Folder.HOLDS_MESSAGES)
			path
		}
	}

	suspend fun source(a: Account, msg: Message): String {
		return withStore(a) { st ->
			val store = st
			val path = msg.path
			val uid = msg.uid
			val f = store.getFolder(path)
			try {
				f.open(Folder.READ_ONLY)
				val uf = f as UIDFolder
				val m = uf.getMessageByUID(uid) ?: error("No such message")
				val out = java.io.ByteArrayOutputStream()
				m.writeTo(out)
				// The raw source is decoded as UTF-8 whatever charset the parts declare.
				out.toString(Charsets.UTF_8)
			} finally {
				try { f.close(false) } catch (_: Exception) {}
			}
		}
	}

	suspend fun saveRaw(a: Account, msg: Message, out: File): File {
		return withStore(a) { st ->
			val store = st
			val path = msg.path
			val uid = msg.uid
			val f = store.getFolder(path)
			try {
				f.open(Folder.READ_ONLY)
				val uf = f as UIDFolder
				val m = uf.getMessageByUID(uid) ?: error("No such message")
				out.parentFile?.mkdirs()
				out.outputStream().use { m.writeTo(it) }
				out
			} finally {
				try { f.close(false) } catch (_: Exception) {}
			}
		}
	}

	suspend fun search(a: Account, path: String, q: String): List<Message> {
		return withStore(a) { st ->
			val store = st
			val f = store.getFolder(path)
			try {
				f.open(Folder.READ_ONLY)
				val results = f.search(
					javax.mail.search.OrTerm(
						arrayOf<javax.mail.search.SearchTerm>(
							javax.mail.search.SubjectTerm(q),
							javax.mail.search.FromStringTerm(q),
							javax.mail.search.BodyTerm(q),
						)
					)
				)
				val uf = f as UIDFolder
				val uids = results.map { uf.getUID(it) }
				fetch(a, store, path, uids)
			} finally {
				try { f.close(false) } catch (_: Exception) {}
			}
		}
	}

	// ── Send ──

	fun buildMime(a: Account, o: Outgoing, htmlBody: String?, plainBody: String): MimeMessage {
		fun parse(l: List<String>): Array<InternetAddress> =
			l.flatMap { InternetAddress.parse(it).asList() }.toTypedArray()

		val session = Session.getInstance(smtpProps(a.smtp))
		val m = MimeMessage(session)

		val fromAddr = o.fromEmail?.takeIf { it.isNotBlank() } ?: a.email
		// A custom sender address uses fromName, falling back to the display name. A blank name
		// becomes null so no empty display name is written.
		val fromName = (if (o.fromEmail.isNullOrBlank()) a.displayName else { o.fromName ?: a.displayName }).ifBlank { null }
		m.setFrom(InternetAddress(fromAddr, fromName, "UTF-8"))

		m.setRecipients(javax.mail.Message.RecipientType.TO, parse(o.to))
		if (o.cc.isNotEmpty()) m.setRecipients(javax.mail.Message.RecipientType.CC, parse(o.cc))
		if (o.bcc.isNotEmpty()) m.setRecipients(javax.mail.Message.RecipientType.BCC, parse(o.bcc))

		m.setSubject(o.subject, "UTF-8")
		m.setSentDate(Date())

		o.inReplyTo?.let { m.setHeader("In-Reply-To", it) }
		o.references?.let { m.setHeader("References", it) }

		if (o.highPriority) {
			m.setHeader("X-Priority", "1")
			m.setHeader("Importance", "high")
		}
		if (o.receipt) {
			m.setHeader("Disposition-Notification-To", a.email)
		}
		m.setHeader("X-Mailer", "Lorlaro for Android")

		val cal = o.calendar
		val bodyPart: MimeBodyPart = when {
			cal != null -> {
				val alt = MimeMultipart("alternative")
				val textPart = MimeBodyPart().apply { setText(plainBody, "UTF-8") }
				alt.addBodyPart(textPart)
				val calPart = MimeBodyPart().apply {
					// Without an explicit method, the calendar part is sent with method REPLY.
					val method = o.calendarMethod ?: "REPLY"
					setContent(cal, "text/calendar; charset=UTF-8; method=$method")
					setHeader("Content-Transfer-Encoding", "8bit")
				}
				alt.addBodyPart(calPart)
				MimeBodyPart().apply { setContent(alt) }
			}
			htmlBody == null -> MimeBodyPart().apply { setText(plainBody, "UTF-8") }
			else -> {
				val alt = MimeMultipart("alternative")
				val textPart = MimeBodyPart().apply { setText(plainBody, "UTF-8") }
				alt.addBodyPart(textPart)
				val htmlPart = MimeBodyPart().apply { setContent(htmlBody, "text/html; charset=UTF-8") }
				alt.addBodyPart(htmlPart)
				MimeBodyPart().apply { setContent(alt) }
			}
		}

		val files = o.attachments.mapNotNull { at ->
			val f = at.path?.let { File(it) }?.takeIf { it.exists() } ?: return@mapNotNull null
			at to f
		}

		if (files.isEmpty()) {
			if (htmlBody == null && cal == null) {
				m.setText(plainBody, "UTF-8")
			} else {
				// Without attachments, the alternative multipart becomes the message content
				// directly, rather than staying wrapped in bodyPart. The cast holds because both
				// non-plain branches wrap a MimeMultipart.
				m.setContent(bodyPart.content as MimeMultipart)
			}
		} else {
			val mixed = MimeMultipart("mixed")
			mixed.addBodyPart(bodyPart)
			for ((at, f) in files) {
				val part = MimeBodyPart().apply {
					dataHandler = DataHandler(FileDataSource(f))
					fileName = MimeUtility.encodeText(at.name, "UTF-8", null)
					setDisposition("attachment")
					val mime = at.mime.ifBlank { "application/octet-stream" }
					// This replaces the Content-Type set by the data handler, adding the declared
					// type and the encoded file name.
					setHeader("Content-Type", "$mime; name=\"${MimeUtility.encodeText(at.name, "UTF-8", null)}\"")
				}
				mixed.addBodyPart(part)
			}
			m.setContent(mixed)
		}

		// saveChanges fills in derived headers before the message is returned for sending.
		m.saveChanges()
		return m
	}

}
