package app.lorlaro.mail.data

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.lorlaro.mail.mail.MailException
import app.lorlaro.mail.mail.friendly
import java.text.DateFormat
import java.util.Date
import java.util.UUID
import javax.mail.Flags

class   MailRepo(private var platform: Platform) {
    private val signatures: SnapshotStateList<Signature> = mutableStateListOf()

    // failures come back as a MailException carrying a readable message
    suspend fun markReadNow(id: String): Result<Unit> = runCatching {
        message(id)?.let { setFlagNow(listOf(it), Flags.Flag.SEEN, true) }
        // This runs even when the id matches no message.
        platform.mailChanged()
    }.recoverCatching { throw MailException(it.friendly()) }

    suspend fun archiveNow(id: String): Result<Unit> = runCatching {
        // The trailing Unit keeps the result Result<Unit>; an unknown id succeeds doing nothing.
        message(id)?.let { moveNow(listOf(it), FolderRole.Archive) }; Unit
    }.recoverCatching { throw MailException(it.friendly()) }

    suspend fun trashNow(id: String): Result<Unit> = runCatching {
        message(id)?.let { moveNow(listOf(it), FolderRole.Trash) }; Unit
    }.recoverCatching { throw MailException(it.friendly()) }

    /**
     * Returns the queued reply's id, or null when the message or its account is unknown.
     */
    fun quickReply(id: String, text: String): String? {
        val m = message(id) ?: return null
        val a = account(m.accountId) ?: return null
        // reply as the identity they actually wrote to
        val me = replyIdentity(a, m)
        val greet = if (settings.replyGreeting)
            Greeting.line(settings.greeting, m.from, m.replyTo?.let { splitAddr(it).second } ?: m.email)
        else null
        // "Re: " is added only when the subject doesn't already start with re: in any case. refs
        // is null when both references and message id are absent. from is set only when the
        // identity differs from the account address.
        val o = Outgoing(
            id = UUID.randomUUID().toString(), accountId = a.id,
            to = listOf(m.replyTo?.takeIf { it.isNotBlank() } ?: if (m.from.isBlank()) m.email else "${m.from} <${m.email}>"), cc = emptyList(),
            bcc = if (settings.bccSelf) listOf(me.email) else emptyList(),
            subject = if (m.subject.trim().lowercase().startsWith("re:")) m.subject else "Re: ${m.subject}",
            body = listOfNotNull(greet, text.trim()).joinToString("\n\n"),
            quote = if (settings.quoteReply && m.preview.isNotBlank())
                "On ${DateFormat.getDateTimeInstance().format(Date(m.date))}, ${m.from.ifBlank { m.email }} wrote:\n> ${m.preview}"
            else null,
            sigId = a.sigFor(me.email, true)?.takeIf { id -> signatures.any { it.id == id } },
            inReplyTo = m.messageId,
            refs = listOfNotNull(m.references, m.messageId).joinToString(" ").takeIf { it.isNotBlank() },
            replyToId = m.id, composer = true,
            from = me.email.takeIf { !it.equals(a.email, ignoreCase = true) },
            displayName = me.name,
        )
        // undoSend is converted from seconds to milliseconds, so 5 gives a 5000 ms delay.
        queue(o, settings.undoSend * 1000L)
        if (m.unread) setFlag(listOf(m.id), Flags.Flag.SEEN, true)
        return o.id
    }

    fun replyIdentity(a: Account, m: Message): Identity {
        val rcpt = (m.to + m.cc).map { splitAddr(it).second.lowercase() }
        // Picks the first identity whose address is in To or Cc, ignoring case; otherwise the
        // account's first identity, and first() throws if the account has none.
        return a.identities.firstOrNull { it.email.lowercase() in rcpt } ?: a.identities.first()
    }
}
