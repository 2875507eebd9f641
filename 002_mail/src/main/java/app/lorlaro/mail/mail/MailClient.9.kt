package app.lorlaro.mail.mail

import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.AttachmentInfo
import app.lorlaro.mail.data.Message
import com.sun.mail.imap.IMAPFolder
import com.sun.mail.imap.IMAPStore
import javax.mail.Flags
import kotlin.jvm.internal.Ref

// Loading a draft back from the server, setting the junk keywords on messages, keeping the
// IDLE store of each account, and the value holders for draft and sync data. Declared
// elsewhere in this class and used here:
//   private fun remoteDraftAddrs(client: MailClient, m: javax.mail.Message, t: javax.mail.Message.RecipientType): List<String>
//   private fun remoteDraftWalk(html: Ref.ObjectRef<String?>, text: Ref.ObjectRef<String?>, atts: ArrayList<AttachmentInfo>, client: MailClient, p: Part, id: String)
class MailClient {

    data class SyncResult(
        val upserts: List<Message>,
        val removedUids: Set<Long>,
        val uidValidity: Long,
        val unread: Int,
        val total: Int,
        val newUids: Set<Long>,
    )

    // A draft as read back from the server.
    data class RemoteDraft(
        val to: List<String>,
        val cc: List<String>,
        val bcc: List<String>,
        val subject: String,
        val text: String,
        val html: String?,
        val attachments: List<AttachmentInfo>,
        val messageId: String?, // the Message-ID header without angle brackets, when present
    )

    private fun remoteDraft(msg: Message, client: MailClient, st: IMAPStore): RemoteDraft {
        val folder = st.getFolder(msg.folder) as IMAPFolder
        /**
         * Opened read-only, so fetching the draft's content does not set \Seen on it.
         */
        folder.open(javax.mail.Folder.READ_ONLY)
        try {
            // A null here means no message with this UID is left in the folder.
            val m = folder.getMessageByUID(msg.uid)
                ?: throw MailException("This draft was moved or deleted on the server.")
            val html = Ref.ObjectRef<String?>()
            val text = Ref.ObjectRef<String?>()
            val atts = ArrayList<AttachmentInfo>()
            remoteDraftWalk(html, text, atts, client, m, "0")
            return RemoteDraft(
                remoteDraftAddrs(client, m, javax.mail.Message.RecipientType.TO),
                remoteDraftAddrs(client, m, javax.mail.Message.RecipientType.CC),
                remoteDraftAddrs(client, m, javax.mail.Message.RecipientType.BCC),
                m.subject ?: "",
                text.element ?: "",
                html.element,
                atts,
                runCatching { m.getHeader("Message-ID")?.firstOrNull()?.trim()?.trim('<', '>') }.getOrNull(),
            )
        } finally {
            // Closing with false expunges nothing, and a close failure is swallowed so it cannot
            // replace the draft or the exception thrown above.
            runCatching { folder.close(false) }
        }
    }

    /** Sets the "$Junk" or "$NotJunk" keyword on messages and clears the opposite one. Best-effort —
     *  a server without IMAP keywords (PERMANENTFLAGS lacks USER) just no-ops. */
    private fun markJunk(folderPath: String, uids: List<Long>, junk: Boolean, client: MailClient, st: IMAPStore) {
        val folder = st.getFolder(folderPath) as IMAPFolder
        folder.open(javax.mail.Folder.READ_WRITE)
        try {
            // UIDs no longer in the folder come back as null and are dropped.
            val msgs = folder.getMessagesByUID(uids.toLongArray()).filterNotNull().toTypedArray()
            // Returns before any write when no UID matched or the server cannot store keywords;
            // the finally block still closes the folder.
            if (msgs.isEmpty() || !folder.permanentFlags.contains(Flags.Flag.USER)) return
            folder.setFlags(msgs, Flags(if (junk) "\$Junk" else "\$NotJunk"), true)
            // Only the set above can fail the call; a failure clearing the opposite keyword is
            // swallowed, leaving the new keyword in place.
            runCatching { folder.setFlags(msgs, Flags(if (junk) "\$NotJunk" else "\$Junk"), false) }
        } finally { runCatching { folder.close(false) } }
    }

    // The IDLE store of each account, by account id.
    private val idleStores = java.util.concurrent.ConcurrentHashMap<String, javax.mail.Store>()

    private fun idle(client: MailClient, account: Account, st: javax.mail.Store) {
        // Replaces any store kept earlier for the same account id.
        client.idleStores[account.id] = st
    }

}
