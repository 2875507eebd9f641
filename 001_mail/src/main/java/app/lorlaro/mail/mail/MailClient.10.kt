package app.lorlaro.mail.mail

import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.AttachmentInfo
import app.lorlaro.mail.data.Message
import app.lorlaro.mail.data.Security
import app.lorlaro.mail.data.ServerConfig
import com.sun.mail.imap.IMAPFolder
import com.sun.mail.imap.IMAPStore
import java.util.concurrent.ConcurrentHashMap
import javax.mail.Flags
import javax.mail.Store
import kotlin.jvm.internal.Ref

class MailClient {
    /** A server draft re-opened for editing: who it was to / what it said, rebuilt off the wire. */
    data class RemoteDraft(
        val to: List<String>,
        val cc: List<String>,
        val bcc: List<String>,
        val subject: String,
        val text: String,
        val html: String?,
        val attachments: List<AttachmentInfo>,
        /** The Message-ID the draft was saved under, without angle brackets. */
        val messageId: String?,
    )

    data class SyncResult(
        val upserts: List<Message>,
        val removedUids: Set<Long>,
        val uidValidity: Long,
        val unread: Int,
        val total: Int,
        val newUids: Set<Long>,
    )

    private fun loadRemoteDraft(msg: Message, st: IMAPStore): RemoteDraft {
        val folder = st.getFolder(msg.folder) as IMAPFolder
        /**
         * Read-only, since the draft is only read here.
         */
        folder.open(javax.mail.Folder.READ_ONLY)
        try {
            // A null here means the UID no longer exists in this folder.
            val m = folder.getMessageByUID(msg.uid) ?: throw MailException("This draft was moved or deleted on the server.")
            val htmlBody = Ref.ObjectRef<String?>()
            val textBody = Ref.ObjectRef<String?>()
            val attachments = ArrayList<AttachmentInfo>()
            // Fills htmlBody, textBody and attachments through the refs, walking parts from the
            // top-level path "0".
            remoteDraftWalk(htmlBody, textBody, attachments, m, "0")
            return RemoteDraft(
                remoteDraftAddrs(m, javax.mail.Message.RecipientType.TO),
                remoteDraftAddrs(m, javax.mail.Message.RecipientType.CC),
                remoteDraftAddrs(m, javax.mail.Message.RecipientType.BCC),
                m.subject ?: "",
                textBody.element ?: "",
                htmlBody.element,
                attachments,
                // Strip the angle brackets around the header value.
                runCatching { m.getHeader("Message-ID")?.firstOrNull()?.trim()?.trim('<', '>') }.getOrNull(),
            )
        } finally {
            // close(false) does not expunge. A failing close is ignored so it cannot replace the
            // draft or the exception already thrown.
            runCatching { folder.close(false) }
        }
    }

    // ---- Junk / not-junk -------------------------------------------------------------
    // Records the user's verdict as an IMAP keyword ($Junk / $NotJunk) on the server copy.
    // The message itself is not moved here.
    private fun markJunk(
        path: String,
        uids: List<Long>,
        junk: Boolean,
        st: IMAPStore,
    ) {
        val folder = st.getFolder(path) as IMAPFolder
        folder.open(javax.mail.Folder.READ_WRITE)
        try {
            // UIDs no longer in the folder come back null and are dropped. If none remain, nothing
            // is written.
            val mss = folder.getMessagesByUID(uids.toLongArray()).filterNotNull().toTypedArray()
            if (mss.isEmpty()) return
            // Without USER in permanentFlags the server keeps no keywords, so no verdict is
            // recorded at all.
            if (folder.permanentFlags.contains(Flags.Flag.USER)) {
                folder.setFlags(mss, Flags(if (junk) "\$Junk" else "\$NotJunk"), true)
                // Clear the opposite keyword so only one of the pair stays set. Skipped when
                // the server does not allow keywords; a failure here is ignored so the keyword
                // just written is kept.
                runCatching {
                    folder.setFlags(mss, Flags(if (junk) "\$NotJunk" else "\$Junk"), false)
                }
            }
        } finally {
            runCatching { folder.close(false) }
        }
    }

    private val idleStores = ConcurrentHashMap<String, Store>()

    private fun registerIdle(account: Account, st: Store) {
        // One store per account id; a later call replaces the entry for that account.
        idleStores[account.id] = st
    }

    /**
     * In oauthEndpointsAllowed, the "microsoft" branch only rules out Gmail because
     * oauthSmtpAllowed has already narrowed SMTP to three hosts. The two left are
     * smtp.office365.com and smtp-mail.outlook.com.
     */
    companion object {
        /** IMAP endpoints an OAuth account is allowed to connect to: implicit TLS on port 993
         * at the provider's own mail host. */
        private fun oauthImapAllowed(s: ServerConfig): Boolean =
            s.security == Security.SSL && s.port == 993 &&
                s.host.lowercase() in setOf("imap.gmail.com", "outlook.office365.com")

        /** SMTP endpoints an OAuth account is allowed to send through: the provider's own
         * submission host at its port's security profile — 465 is implicit TLS, 587 is STARTTLS. */
        private fun oauthSmtpAllowed(s: ServerConfig): Boolean =
            when (s.host.lowercase()) {
                "smtp.gmail.com" ->
                    s.security == Security.SSL && s.port == 465
                "smtp.office365.com", "smtp-mail.outlook.com" ->
                    s.security == Security.STARTTLS && s.port == 587
                else -> false
            }

        /** Whether both endpoints are allowed ones and belong to the given OAuth provider,
         * so the bearer token is only handed to that provider's hosts. */
        internal fun oauthEndpointsAllowed(provider: String?, imap: ServerConfig, smtp: ServerConfig): Boolean =
            oauthImapAllowed(imap) && oauthSmtpAllowed(smtp) && when (provider) {
                "google" ->
                    imap.host.equals("imap.gmail.com", ignoreCase = true) &&
                        smtp.host.equals("smtp.gmail.com", ignoreCase = true)
                "microsoft" ->
                    imap.host.equals("outlook.office365.com", ignoreCase = true) &&
                        !smtp.host.equals("smtp.gmail.com", ignoreCase = true)
                else -> false
            }
    }
}
