package app.lorlaro.mail.data

import androidx.compose.runtime.mutableStateListOf
import app.lorlaro.mail.mail.MailClient
import app.lorlaro.mail.mail.MailException
import app.lorlaro.mail.mail.htmlToText
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MailRepo(
  context: Platform.Context? = null,
  private val client: MailClient? = null,
) {
  private var platform = Platform(context)
  /**
   * SupervisorJob keeps one failed launch from cancelling the others in scope.
   */
  private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
  private val outgoing = mutableStateListOf<Outgoing>()

  /** Turn a server draft into a local outgoing draft, downloading its attachments.
   *  Attachments that fail to download are left out. */
  suspend fun importDraft(m: Message): Result<Outgoing> = runCatching<Outgoing> {
    val a = account(m.accountId) ?: throw MailException("Account removed")
    // Reuse a local mail that is already linked to this server draft.
    outgoing.firstOrNull {
      // A null normalized id matches nothing, so a local mail with no draft link is never reused,
      // even when the server id also normalizes to null.
      it.accountId == a.id && DraftLink.norm(it.draftMessageId) != null &&
        DraftLink.norm(it.draftMessageId) == DraftLink.norm(m.messageId)
    }?.let { return Result.success(it) }
    val c = client ?: throw MailException("Offline")
    val f = withContext(Dispatchers.IO) { fetchDraft(c, a, m) }
    val atts = f.attachments.mapNotNull { ai ->
      val file = runCatching {
        withContext(Dispatchers.IO) { saveAttachment(c, a, m, ai) }
      }.getOrNull()
      file?.let { Attachment(ai.name, humanSize(it.length()), FileKind.of(ai.name, ai.mime), it.absolutePath, ai.mime, it.length()) }
    }
    // When the plain text is blank, it is derived from the HTML, and with neither the body is
    // empty. The draft link falls back to m.messageId, so importing the same draft again returns
    // this mail.
    val o = Outgoing(
      UUID.randomUUID().toString(), a.id, f.to, f.cc, f.bcc, f.subject,
      f.text.ifBlank { f.html?.let { htmlToText(it) } ?: "" }, f.html,
      attachments = atts, richFormatted = f.html == null,
      state = OutState.Draft,
      draftMessageId = f.messageId ?: m.messageId,
    )
    putOutgoing(o)
    o
  }

  /**
   * Queue [o] to be sent after [delayMs]: mark it queued, schedule the send
   * with the platform and, for short delays, also wait for it in [scope].
   * Does nothing while the same mail is being sent.
   */
  fun queue(o: Outgoing, delayMs: Long) {
    if (outgoing.any { it.id == o.id && it.state == OutState.Sending }) return
    // sendAt is wall-clock time: a delayMs of 60,000 sends one minute from now.
    val at = System.currentTimeMillis() + delayMs
    val q = o.copy(state = OutState.Queued, sendAt = at, error = null)
    putOutgoing(q)
    platform.scheduleSend(q.id, at)
    // Delays under 300,000 ms (five minutes) are also awaited in scope, alongside the platform
    // schedule.
    if (delayMs < 300_000L) scope.launch { queueSendLater(delayMs, this@MailRepo, q) }
  }

  /** Undo a queued send: cancel the scheduled send and save the mail as a
   *  draft again. Returns null if no queued mail has this [id]. */
  fun unqueue(id: String): Outgoing? {
    val o = outgoing.firstOrNull { it.id == id } ?: return null
    if (o.state != OutState.Queued) return null
    platform.cancelSend(id)
    return o.copy(state = OutState.Draft, sendAt = 0L).also { saveDraft(it) }
  }

  /** Send the mail with this [id] right away, without retrying the connection. */
  suspend fun sendNow(id: String): Result<Unit> = attemptSend(id, false).result

}
