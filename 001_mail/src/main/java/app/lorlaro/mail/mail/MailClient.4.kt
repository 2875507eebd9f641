package app.lorlaro.mail.mail

import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.Message
import com.sun.mail.imap.IMAPFolder
import com.sun.mail.imap.IMAPStore
import com.sun.mail.smtp.SMTPTransport
import java.util.Properties
import javax.mail.FetchProfile
import javax.mail.Flags
import javax.mail.MessagingException
import javax.mail.Session
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage
import javax.mail.search.HeaderTerm

class MailClient {

    /**
     * Send the MIME message, and if [sentFolder] is given file a copy there.
     * Returns the server's declared maximum message size in bytes (the SMTP
     * SIZE advertisement), or 0 when unknown.
     */
    suspend fun send(a: Account, m: MimeMessage, sentFolder: String?): Long {
        val pw = secret(a)
        val props = smtpProps(a.smtp, a.isOAuth)
        val session = Session.getInstance(props)
        val t = session.getTransport("smtp") as SMTPTransport
        var maxSize = 0L
        try {
            t.connect(a.smtp.host, a.smtp.port, a.smtp.username, pw)
            // Check the message against the server's advertised SIZE limit
            // (RFC 1870) before sending it.
            maxSize = runCatching { t.getExtensionParameter("SIZE")?.trim()?.toLong() ?: 0L }
                .getOrDefault(0L)
            // The size is measured by writing the whole message to a counting stream; if that
            // fails it is 0, and the check is skipped.
            val size = runCatching { CountingStream().also { m.writeTo(it) }.count }.getOrDefault(0L)
            if (maxSize > 0 && size > maxSize) throw MailException(tooBig(size, maxSize))
            try {
                t.sendMessage(m, m.allRecipients)
            } catch (e: MessagingException) {
                // A server that rejects on size anyway (e.g. 552): report
                // the real cause instead of the raw error.
                val chain = generateSequence<Throwable>(e) { it.cause }.joinToString(" ") { it.message ?: "" }
                // The cause chain is searched as one string, since the size wording may sit in a
                // wrapped cause rather than the top exception; the word boundaries keep 552 from
                // matching inside a longer number.
                if (Regex("""\b552\b|message size|size limit|too large|exceeds""",
                        RegexOption.IGNORE_CASE).containsMatchIn(chain)
                ) throw MailException(tooBig(size, maxSize), e)
                throw e
            }
        } finally {
            // Errors from close are ignored so they cannot hide the send result or the size error.
            runCatching { t.close() }
        }
        // Gmail keeps its own Sent copy, so none is saved there.
        if (a.saveSent && sentFolder != null && !a.imap.host.endsWith("gmail.com")) {
            // A failed Sent copy is ignored, since the message has already gone out.
            runCatching { withStore(a) { st ->
                val f = st.getFolder(sentFolder)
                if (!f.exists()) f.create(javax.mail.Folder.HOLDS_MESSAGES)
                f.open(IMAPFolder.READ_WRITE)
                f.appendMessages(arrayOf(m))
                f.close(false)
            } }
        }
        return maxSize
    }

    /**
     * Save (or update) the draft in the folder [path]. [replaceId] is the
     * Message-ID of the draft revision being replaced, so that only a single
     * copy stays instead of revisions accumulating.
     */
    suspend fun saveDraftTo(a: Account, mime: MimeMessage, path: String, replaceId: String?) = withStore(a) { st ->
        val f = st.getFolder(path) as IMAPFolder
        if (!f.exists()) f.create(javax.mail.Folder.HOLDS_MESSAGES)
        f.open(IMAPFolder.READ_WRITE)
        // Appending before removing the old copy means a failure leaves the
        // draft duplicated rather than lost.
        f.appendMessages(arrayOf(mime))
        val targets = draftMatches(f, replaceId)
        // Without UIDPLUS an expunge cannot be limited to these messages, so the call refuses.
        // Here the new copy has already been appended, so the draft ends up duplicated rather than
        // lost.
        requireDraftExpunge(st, targets)
        expungeDrafts(f, targets)
        f.close(false)
    }

    private fun draftMatches(f: IMAPFolder, id: String?): Array<javax.mail.Message> {
        // No usable key means nothing matches, so nothing is removed.
        val key = draftMessageIdKey(id) ?: return emptyArray()
        // IMAP SEARCH HEADER matches substrings, so each hit is checked again for an exact key
        // match.
        return f.search(HeaderTerm("Message-ID", key))
            .filter { draftMessageIdKey(it.getHeader("Message-ID")?.singleOrNull()) == key }
            .toTypedArray()
    }

    private fun requireDraftExpunge(st: IMAPStore, targets: Array<javax.mail.Message>) {
        if (targets.isNotEmpty() && !st.hasCapability("UIDPLUS")) {
            throw MailException("This server does not support safely removing individual draft copies.")
        }
    }

    private fun expungeDrafts(f: IMAPFolder, targets: Array<javax.mail.Message>) {
        if (targets.isEmpty()) return
        f.setFlags(targets, Flags(Flags.Flag.DELETED), true)
        f.expunge(targets)
    }

    /**
     * Addresses seen as sender in [sentPath] and in [receivedPaths], looking
     * only at the last [perFolder] messages of each folder, most frequent first.
     */
    suspend fun ownAddresses(
        a: Account,
        sentPath: String?,
        receivedPaths: List<String>,
        perFolder: Int = 300,
    ): List<OwnAddress> = withStore(a) { st ->
        val agg = LinkedHashMap<String, Triple<String, Int, Long>>()
        fun take(folder: String?, sent: Boolean) {
            if (folder == null) return
            val f = runCatching { st.getFolder(folder) }.getOrNull() ?: return
            if (!f.exists()) return
            f.open(IMAPFolder.READ_ONLY)
            // A failure while reading a folder is swallowed, so the folder is still closed and the
            // other folders are still scanned.
            runCatching {
                val msgs = f.messages
                // Only a perFolder between 1 and the message count slices; otherwise all messages
                // are read. With 1000 messages and 300, indices 700 to 999 are taken.
                val from = if (perFolder in 1 until msgs.size) msgs.sliceArray(msgs.size - perFolder until msgs.size)
                           else msgs
                if (from.isNotEmpty()) {
                    f.fetch(from, FetchProfile().also {
                        if (sent) it.add("Sender") else it.add(FetchProfile.Item.ENVELOPE)
                    })
                    from.forEach { m ->
                        val addr = if (sent) (m as? MimeMessage)?.sender
                                   else (m.from?.firstOrNull() ?: (m as? MimeMessage)?.sender)
                        val em = (addr as? InternetAddress)?.address
                            ?: addr?.toString()?.substringAfter('<')?.substringBefore('>')
                        if (em.isNullOrBlank() || !em.contains('@')) return@forEach
                        val key = em.lowercase()
                        val cur = agg[key]
                        // Display names come only from received mail; otherwise an earlier name is
                        // kept, or an empty one.
                        val name = if (!sent) (addr as? InternetAddress)?.personal else null
                        // With neither date, 0 is used, so a known date always wins in maxOf.
                        val date = m.receivedDate?.time ?: m.sentDate?.time ?: 0L
                        agg[key] = Triple(name ?: cur?.first ?: "",
                            (cur?.second ?: 0) + 1, maxOf(cur?.third ?: 0L, date))
                    }
                }
            }
            runCatching { f.close(false) }
        }
        // The sent folder is read first. The sort is stable, so on equal counts its addresses stay
        // ahead.
        take(sentPath, true)
        receivedPaths.forEach { take(it, false) }
        agg.map { (em, t) -> OwnAddress(em, t.first, t.second, t.third) }
            .sortedByDescending { it.count }
    }

    /**
     * Ask the server, without sending anything, whether [from] may send:
     * connect and issue MAIL FROM, then RSET rather than ever reaching DATA.
     *
     * Returns null when SMTP accepted the envelope, or the server's own
     * words when it refused.
     */
    suspend fun checkSender(a: Account, from: String): String? {
        val pw = secret(a)
        val props = smtpProps(a.smtp, a.isOAuth)
        val session = Session.getInstance(props)
        val t = session.getTransport("smtp") as SMTPTransport
        try {
            t.connect(a.smtp.host, a.smtp.port, a.smtp.username, pw)
            // CR and LF would end the command early and start another one.
            val code = t.simpleCommand("MAIL FROM:<${from.replace("\r", "").replace("\n", "")}>")
            val said = t.lastServerResponse?.trim()
            // Reset the envelope; DATA is never sent.
            runCatching { t.simpleCommand("RSET") }
            // Only a 2xx reply counts as accepted; otherwise the server's text is returned, or the
            // bare code when there is none.
            return if (code in 200..299) null else said ?: "Refused ($code)"
        } finally {
            runCatching { t.close() }
        }
    }

    // ---- settings copy: a folder of its own ----

    /**
     * File the settings text as a message in the settings folder, replacing
     * the earlier copy. The folder must keep the read status of its messages.
     */
    suspend fun saveSettingsCopy(a: Account, text: String): Unit = withStore(a) { st ->
        val f = st.getFolder(a.settingsCopyFolder) as IMAPFolder
        if (!f.exists()) f.create(javax.mail.Folder.HOLDS_MESSAGES)
        f.open(IMAPFolder.READ_WRITE)
        // Reject before writing anything if \Seen cannot be stored in this folder.
        if (!f.permanentFlags.contains(Flags.Flag.SEEN))
            error("This server does not keep read status in this folder, so a private copy cannot be hidden from other mail apps.")

        // Old copies are found and UIDPLUS is checked before appending, so an unsupported server
        // fails before anything is written.
        val old = draftMatches(f, a.settingsCopyId)
        requireDraftExpunge(st, old)

        val m = MimeMessage(Session.getDefaultInstance(Properties()))
        m.setFrom(InternetAddress(a.email))
        m.setRecipients(javax.mail.Message.RecipientType.TO, arrayOf(InternetAddress(a.email)))
        m.subject = SETTINGS_SUBJECT
        m.setText(text)
        // saveChanges gives the message its Message-ID, which is stored to find this copy next
        // time.
        m.saveChanges()
        val mid = m.getHeader("Message-ID")?.singleOrNull()
            ?: error("This server did not return a private-copy identifier.")
        f.appendMessages(arrayOf(m))

        expungeDrafts(f, old)
        f.close(false)
        // The new id is stored only after the append and the removal of old copies have succeeded.
        a.edit { it.copy(settingsCopyId = mid) }
    }

    /**
     * Read the settings copy back, found by subject, together with the
     * length of its text.
     */
    suspend fun loadSettingsCopy(a: Account): Pair<String, Long>? = withStore(a) { st ->
        val f = st.getFolder(a.settingsCopyFolder)
        if (!f.exists()) return@withStore null
        f.open(IMAPFolder.READ_ONLY)
        try {
            for (m in f.messages) {
                // The first message with the settings subject wins, whatever its Message-ID.
                if (m.getHeader("Subject")?.singleOrNull() != SETTINGS_SUBJECT) continue
                val body = m.content?.toString() ?: continue
                return@withStore body to body.length.toLong()
            }
            null
        } finally { f.close(false) }
    }

    /**
     * Erase the settings copy: the one with the stored Message-ID or, when
     * none matches, every message with the settings subject.
     */
    suspend fun deleteSettingsCopy(a: Account): Unit = withStore(a) { st ->
        val f = st.getFolder(a.settingsCopyFolder) as IMAPFolder
        if (!f.exists()) return@withStore
        f.open(IMAPFolder.READ_WRITE)
        val targets = draftMatches(f, a.settingsCopyId)
            .ifEmpty { f.messages.filter { it.getHeader("Subject")?.singleOrNull() == SETTINGS_SUBJECT }.toTypedArray() }
        requireDraftExpunge(st, targets)
        expungeDrafts(f, targets)
        f.close(false)
    }

    /** Remove our draft (by Message-ID) from the server. */
    suspend fun deleteDraft(a: Account, path: String, messageId: String) = withStore(a) { st ->
        val f = st.getFolder(path) as IMAPFolder
        if (!f.exists()) return@withStore
        f.open(IMAPFolder.READ_WRITE)
        val hit = draftMatches(f, messageId)
        requireDraftExpunge(st, hit)
        expungeDrafts(f, hit)
        f.close(false)
    }

    /**
     * Fetch the server copy of the draft and return its text. If it cannot
     * be read, the error message is returned with an empty text.
     */
    suspend fun remoteDraft(a: Account, msg: Message): RemoteDraft = withStore(a) { st ->
        val f = (st.getFolder(a.draftsFolder) as IMAPFolder).apply { open(IMAPFolder.READ_ONLY) }
        try {
            // This compares the raw Message-ID header, without the key normalisation used for
            // deletion.
            val m = f.messages.firstOrNull { cached ->
                cached.getHeader("Message-ID")?.singleOrNull() == msg.id
            } ?: error("This draft is no longer on the server.")
            val raw = f.getMessageByUID(f.getUID(m)) as? MimeMessage ?: error("Retrieving draft content failed.")
            // Text is used as-is only for text/plain; anything else is extracted and converted
            // from HTML.
            val text = (raw.content as? String)?.takeIf {
                raw.dataHandler.contentType?.lowercase()?.contains("text/plain") == true
            }
            RemoteDraft(text ?: fromHtml(extractText(raw)), null)
        } catch (e: Exception) {
            RemoteDraft("", e.message?.ifBlank { "The draft could not be parsed." }
                ?: "The draft could not be parsed.")
        } finally { runCatching { f.close(false) } }
    }

    companion object {
        /** Subject that identifies the settings copy. */
        private const val SETTINGS_SUBJECT = "mail-app-settings"
    }
}
