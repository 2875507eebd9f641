package app.lorlaro.mail.data

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import app.lorlaro.mail.mail.MailClient
import app.lorlaro.mail.mail.MailException
import app.lorlaro.mail.mail.friendly
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MailRepo(private val context: Context) {
    private val db = runCatching { Db(context) }.getOrNull()
    private val client = runCatching { MailClient.get(context) }.getOrNull()

    private val folders = mutableStateListOf<Folder>()
    private val messages = mutableStateListOf<Message>()
    private val sentCopies = mutableStateListOf<Message>()
    private val localBodies = HashMap<String, Body>()
    private val memBodies = HashMap<String, Body>()
    private var threadSig = 0L
    private var threadMap: Map<String, String> = emptyMap()
    val rsvps = mutableStateMapOf<String, String>()

    fun rsvp(m: Message, invite: Invite, answer: Rsvp): Result<Unit> {
        val acct = account(m.accountId) ?: return Result.failure(MailException("Account removed"))
        if (!invite.canReply) return Result.failure(MailException("This invite doesn't ask for a reply."))
        // Prefer the identity listed on the invite, so the reply comes from the invited address.
        val mine = acct.identities.firstOrNull { invite.statusOf(it.email) != null } ?: replyIdentity(acct, m)
        val who = mine.name.ifBlank { mine.email }
        queue(
            Outgoing(
                id = UUID.randomUUID().toString(),
                accountId = acct.id,
                to = listOf(
                    invite.organizerName.takeIf { it.isNotBlank() }
                        ?.let { "$it <${invite.organizerEmail}>" } ?: invite.organizerEmail
                ),
                cc = emptyList(),
                bcc = emptyList(),
                subject = "${answer.verb}: ${invite.summary.ifBlank { m.subject }}",
                text = "$who has ${answer.verb.lowercase()} this invitation.",
                inReplyTo = m.messageId,
                references = listOfNotNull(m.references, m.messageId).joinToString(" ").ifBlank { null },
                automatic = true,
                identityEmail = mine.email.takeIf { !it.equals(acct.email, ignoreCase = true) },
                fromName = mine.name,
                calendar = invite.reply(mine, answer),
                method = "REPLY",
            ),
            0L,
        )
        // The key includes the sequence, so a reissued invite with a higher sequence has no stored
        // answer.
        rsvps["${invite.uid}|${invite.sequence}"] = answer.name
        // The whole map is saved each time, so storage always holds every answer.
        saveKv("rsvps", JSONObject(rsvps.toMap()).toString())
        return Result.success(Unit)
    }

    fun rsvpOf(invite: Invite): Rsvp? =
        rsvps["${invite.uid}|${invite.sequence}"]?.let { runCatching { Rsvp.valueOf(it) }.getOrNull() }

    /** Creates a folder on the server, then refreshes the account's folder list. */
    suspend fun createFolder(accountId: String, name: String): Result<String> {
        val acct = account(accountId) ?: return Result.failure(MailException("No account"))
        val c = client ?: return Result.failure(MailException("Offline"))
        return runCatching {
            withContext(Dispatchers.IO) { c.createFolder(acct, name) }.also {
                // If the folder list refresh throws, the call fails even though the folder was
                // created.
                syncFolderList(acct)
            }
        }.recoverCatching { throw MailException(friendly(it)) }
    }

    fun seedBody(id: String, b: Body) {
        memBodies[id] = b
    }

    /** Body already on this device, from memory or disk. */
    fun cachedBody(id: String): Body? = memBodies[id] ?: db?.body(id)

    /** Body held in memory, local messages first. */
    fun memBody(id: String): Body? = localBodies[id] ?: memBodies[id]

    /**
     * The whole mailbox grouped into threads; recomputed only when the set of included
     * messages changes.
     */
    fun threadIds(): Map<String, String> {
        // Messages in Trash and Drafts folders are left out.
        val excluded = folders
            .filter { it.role == FolderRole.Trash || it.role == FolderRole.Drafts }
            .map { it.accountId to it.path }
            .toSet()

        // A cheap signature of the included messages decides whether the cached map is still valid.
        var sig = 0L
        var n = 0
        messages.forEach {
            // Kotlin binds infix `to` tighter than `!in`, so this tests the (account, folder)
            // pair; the empty check skips building pairs when nothing is excluded.
            if (excluded.isEmpty() || it.accountId to it.folder !in excluded) {
                sig = sig * 31 + it.id.hashCode()
                n++
            }
        }
        sentCopies.forEach { sig = sig * 31 + it.id.hashCode(); n++ }
        // Mixing in the count separates lists whose hashes fold to the same value. An empty
        // mailbox gives 0, matching the initial threadSig, and returns the initial empty map.
        sig = sig * 31 + n
        if (sig == threadSig) return threadMap

        val all = ArrayList<Message>(n)
        // This filter must match the signature loop above, or the cached map would be keyed to a
        // different message set.
        for (m in messages) if (excluded.isEmpty() || m.accountId to m.folder !in excluded) all.add(m)
        all.addAll(sentCopies)
        threadMap = Threads.group(all)
        threadSig = sig
        return threadMap
    }

}
