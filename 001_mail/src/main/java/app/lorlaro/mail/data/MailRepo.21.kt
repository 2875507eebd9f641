package app.lorlaro.mail.data

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import app.lorlaro.mail.mail.MailClient
import app.lorlaro.mail.mail.MailException
import app.lorlaro.mail.mail.friendly
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MailRepo(
    private val client: MailClient? = null,
) {
    /**
     * SupervisorJob keeps one failed background delete from cancelling the scope and later
     * launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val folders = mutableStateListOf<Folder>()
    private val outgoing = mutableStateListOf<Outgoing>()
    private val signatures = mutableStateListOf<Signature>()
    val draftErrors = mutableStateMapOf<String, String>()

    /** Give a local draft a Message-ID if it has none, persist it, and
     *  upload it to the account's Drafts folder on IO. Failures are recorded in draftErrors. */
    suspend fun uploadDraft(id: String): Result<Unit> {
        // An unknown id or a draft that has already left the Draft state is a no-op and reports
        // success, not failure.
        val o = outgoing.firstOrNull { it.id == id } ?: return Result.success(Unit)
        if (o.state != OutState.Draft) return Result.success(Unit)
        val acct = account(o.accountId) ?: return Result.failure(MailException("Account removed"))
        val c = client ?: return Result.failure(MailException("Offline"))
        val draftsPath = folder(acct.id, FolderRole.Drafts)?.path
            ?: return Result.failure(MailException("${acct.email} has no Drafts folder"))
        val sig = signatures.firstOrNull { it.id == o.signatureId }

        // Reuse the Message-ID from a prior upload, or mint one from the sender address.
        val mid = o.draftMessageId ?: DraftLink.newId(o.fromEmail ?: acct.email)
        // Persist the minted Message-ID before uploading, so a retry or a later deleteRemoteDraft
        // targets the same server copy instead of minting a new id. Here o still holds the old
        // value, which is why mid is passed on separately.
        if (o.draftMessageId == null) {
            putOutgoing(o.copy(draftMessageId = mid))
        }

        val result = runCatching {
            withContext(Dispatchers.IO) {
                uploadDraftImpl(o = o, sig = sig, repo = this@MailRepo, c = c, acct = acct, mid = mid, draftsPath = draftsPath)
            }
        }
        result.exceptionOrNull()?.let { e -> draftErrors[id] = friendly(e) }
        return result
    }

    /** Best-effort: deletes this draft's server copy from the account's Drafts
     *  folder in the background. */
    internal fun deleteRemoteDraft(o: Outgoing) {
        val mid = o.draftMessageId ?: return
        val acct = account(o.accountId) ?: return
        val c = client ?: return
        val path = folder(acct.id, FolderRole.Drafts)?.path ?: return
        scope.launch {
            // Failures are swallowed; the server copy may remain.
            runCatching { dropServerDraft(c, acct, path, mid) }
        }
    }

    /** Message-IDs of the local drafts, used to recognise a server draft copy. */
    fun localDraftIds(): List<String?> =
        outgoing.filter { it.state == OutState.Draft }.map { it.draftMessageId }

    /**
     * The list may hold nulls for drafts not yet uploaded.
     */
    fun isDraftCopy(m: Message): Boolean = DraftLink.isLocalCopy(m.messageId, localDraftIds())

    /** True for messages in the account's Drafts folder. */
    fun isDraftMessage(m: Message): Boolean = folders.any {
        // Matching the account as well as the path keeps a same-named Drafts path in another
        // account from counting.
        it.accountId == m.accountId && it.path == m.folder && it.role == FolderRole.Drafts
    }

}
