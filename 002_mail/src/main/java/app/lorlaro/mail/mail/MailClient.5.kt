package app.lorlaro.mail.mail

import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.Message
import com.sun.mail.smtp.SMTPTransport
import java.util.concurrent.ConcurrentHashMap
import javax.mail.MessagingException
import javax.mail.Session
import javax.mail.Store
import javax.mail.internet.MimeMessage

class MailClient {

    /** The stores currently idling, by id. */
    private val idleStores = ConcurrentHashMap<String, Store>()

    /** Send mail, then save a copy to the server's Sent folder over IMAP; returns the server's size limit. */
    suspend fun send(a: Account, m: MimeMessage, sentFolder: String?): Long {
        val pw = secret(a)
        val session = Session.getInstance(smtpProps(a.smtp, a.isOAuth))
        val t = session.getTransport("smtp") as SMTPTransport
        val limit =
            try {
                t.connect(a.smtp.host, a.smtp.port, a.smtp.username, pw)
                val limit =
                    runCatching { t.getExtensionParameter("SIZE")?.trim()?.toLong() ?: 0L }.getOrDefault(0L)
                val size =
                    runCatching {
                        // Size is measured by serializing the whole message. If that fails, size
                        // is 0 and the pre-check passes, leaving any rejection to the server.
                        val bos = CountingStream()
                        m.writeTo(bos)
                        bos.count
                    }.getOrDefault(0L)
                // Refuse before upload when the server advertises a smaller ceiling (RFC 1870).
                if (limit > 0 && size > limit) throw MailException(tooBig(size, limit))
                try {
                    t.sendMessage(m, m.allRecipients)
                } catch (e: MessagingException) {
                    // Some servers only reject an oversize message after upload; report it as too big.
                    val msg = generateSequence(e as Throwable) { it.sendCause() }.joinToString(" ") { it.sendCauseText() }
                    // The cause chain's text is matched because the SMTP reply code can sit in a
                    // nested cause. Limit may still be 0 here when the server advertised none.
                    if (Regex("\\b552\\b|message size|size limit|too large|exceeds", RegexOption.IGNORE_CASE).containsMatchIn(msg)) {
                        throw MailException(tooBig(size, limit), e)
                    }
                    throw e
                }
                limit
            } finally {
                // A failing close is ignored so it cannot replace the send result or the send
                // error.
                runCatching { t.close() }
            }
        // Gmail files a copy of every sent mail itself; appending another copy would show it twice.
        val autoFiles = a.imap.host.endsWith("gmail.com")
        if (a.saveSent && sentFolder != null && !autoFiles) {
            // The mail has already gone out, so a failed copy to Sent is swallowed and the limit
            // is still returned.
            runCatching { withStore(a) { st -> appendToSent(sentFolder, m, st) } }
        }
        return limit
    }

    /** Save a message to the drafts folder at [path], replacing the draft [replaceId] if given. */
    suspend fun saveDraftTo(a: Account, mime: MimeMessage, path: String, replaceId: String?) =
        withStore(a) { st -> saveDraftToStore(path, replaceId, this, mime, st) }

    /** Drop a message from the drafts folder. */
    suspend fun deleteDraft(a: Account, path: String, messageId: String) =
        withStore(a) { st -> deleteDraftFromStore(path, messageId, this, st) }

    /** Load the server copy of a draft. */
    suspend fun remoteDraft(a: Account, msg: Message) =
        withStore(a) { st -> remoteDraftFromStore(msg, this, st) }

    /** The SMTP size limit the server advertises (SIZE, RFC 1870), or 0 when unknown. */
    suspend fun sendLimit(a: Account): Long {
        val pw = secret(a)
        val session = Session.getInstance(smtpProps(a.smtp, a.isOAuth))
        val t = session.getTransport("smtp") as SMTPTransport
        return try {
            t.connect(a.smtp.host, a.smtp.port, a.smtp.username, pw)
            runCatching { t.getExtensionParameter("SIZE")?.trim()?.toLong() ?: 0L }.getOrDefault(0L)
        } finally {
            runCatching { t.close() }
        }
    }

    suspend fun markJunk(a: Account, path: String, uids: List<Long>, junk: Boolean = true) =
        withStore(a) { st -> markJunkInStore(path, uids, junk, this, st) }

    /** Watch a folder with IDLE; [onChange] fires whenever the mailbox changes while [active] holds. */
    suspend fun idle(
        a: Account,
        path: String,
        active: () -> Boolean,
        onChange: () -> Unit,
    ): Boolean {
        val pw = secret(a)
        return ImapIdle.run(imapProps(a.imap, a.isOAuth), a.imap, a.imap.username, pw, path, active, onChange,
            onStore = { idleStoreCallback(this, a, it) })
    }

    /** Stop an idle watch by closing its store. */
    fun stopIdle(id: String) {
        // Removing before closing means a repeated call for the same id finds nothing and closes
        // nothing twice.
        idleStores.remove(id)?.let { runCatching { it.close() } }
    }
}
