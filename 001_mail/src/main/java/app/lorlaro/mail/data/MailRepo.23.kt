package app.lorlaro.mail.data

import androidx.compose.runtime.mutableStateListOf
import app.lorlaro.mail.mail.MailClient
import app.lorlaro.mail.mail.MailException
import com.sun.mail.util.MailConnectException
import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class MailRepo(
    // Null when outgoing mail is unavailable
    private val client: MailClient?,
    private var platform: Platform,
) {
    private val outgoing = mutableStateListOf<Outgoing>()
    private val signatures = mutableStateListOf<Signature>()
    // Background outbox writes, indexed by queued id
    internal val outboxWrites = HashMap<String, Job>()
    // Two SMTP sends must never run at once in this process.
    private val sendMutex = Mutex()
    internal val uncertainSend = "Send result is unavailable; the message may still be delivered."

    /** Sends the queued outgoing message with the given id while holding the send lock. */
    suspend fun attemptSend(id: String, allowConnectionRetry: Boolean): SendAttempt = sendMutex.withLock {
        val o = outgoing.firstOrNull { it.id == id } ?: return@withLock SendAttempt(Result.success(Unit))
        // Sending at this point means an earlier attempt began SMTP and ended without recording a
        // result, so it fails as uncertain instead of being sent twice.
        if (o.state == OutState.Sending) return@withLock failSend(o, uncertainSend)
        if (o.state == OutState.Failed) {
            return@withLock SendAttempt(Result.failure(MailException(o.error ?: "Send failed")))
        }
        // Any other state, such as Sent, returns success without resending, so repeated calls for
        // one id do nothing.
        if (o.state != OutState.Queued) return@withLock SendAttempt(Result.success(Unit))
        if (o.sendAt > System.currentTimeMillis()) {
            return@withLock SendAttempt(Result.failure(MailException("Not due yet")), true)
        }
        val account = account(o.accountId) ?: return@withLock failSend(o, "Account removed")
        val client = client ?: return@withLock failSend(o, "Outgoing mail is unavailable.")
        val sig = signatures.firstOrNull { it.id == o.signatureId }
        val sigDash = settings.sigDash
        val sentFolder = folder(account.id, FolderRole.Sent)?.path
        val sending = o.copy(state = OutState.Sending, sendAt = System.currentTimeMillis(), error = null)
        // The message is marked Sending before any network work, so an interrupted send is later
        // caught by the Sending check.
        outgoing[outgoing.indexOf(o)] = sending
        // Set once SMTP transmission has begun; a failure after that point leaves delivery unknown.
        var smtpStarted = false
        var acceptedLimit: BackstopLimit? = null
        var sentId: String? = null
        var sentBody: ByteArray? = null
        var failure: Exception? = null
        try {
            // Await this message's outbox writer inside the send lock.
            outboxWrites[id]?.join()
            withContext(Dispatchers.IO) {
                sentBody = o.preloadedRfc822?.toByteArray()
                sentId = client.sendMessage(account.id, sentFolder, sentBody, o.to, o.cc, o.bcc, o.subject, o.body, sig, sigDash, o.attachments, o.inReplyTo, o.references, o.isMdn) { smtpStarted = true }
                // This runs after SMTP has started, so a failure here takes the smtpStarted
                // branch.
                acceptedLimit = backstopLimitAccepted(client.appendSent(account, o.subject, o.body, o.to.first())) { o.reservedSentUid = it }
            }
        } catch (e: Exception) {
            // This also catches CancellationException, so the outcome is still recorded; it is
            // rethrown below.
            failure = e
        }
        // Record the outcome even if the caller was cancelled.
        val attempt = withContext(NonCancellable) {
            val failed = failure
            if (failed == null) {
                putOutgoing(o.copy(state = OutState.Sent, error = null))
                runCatching { platform.notifyAutomationSent(o) }
                val replayed = replayAndVerifyBackstopReservation(o.reservedSentUid, o.idemId, account, o.inReplyTo, o.references, o.isMdn, allowConnectionRetry, true, sentId, sentBody, client)
                when (acceptedLimit) { BackstopLimit.ReachedThisSend -> BackstopCache.markCurrentLimit(account.id, System.currentTimeMillis()); BackstopLimit.ReachedPreviously -> Unit; BackstopLimit.Accepted -> Unit; null -> Unit }
                // The cache is cleared only when the replay succeeded and this send did not reach
                // the limit.
                if (replayed.result.isSuccess && acceptedLimit != BackstopLimit.ReachedThisSend) BackstopCache.clear(account.id)
                replayed
            } else if (smtpConnectFailure(failed)) {
                failSend(o, failed.message ?: "Could not connect")
            } else if (smtpStarted) {
                // The state stays Sending with no notification, because delivery is unknown.
                SendAttempt(Result.failure(failed))
            } else {
                // Nothing was transmitted, so the cached submission identity is dropped; errors
                // while dropping it are ignored.
                if (o.clientSubmit) { val identity = client.ip6CachedSubmissionIdentity(account, "Sent", o.idemId); if (identity != null) runCatching { client.ip6UncacheSubmissionIdentity(account, "Sent", identity) } }
                if (acceptedLimit == BackstopLimit.ReachedThisSend) BackstopCache.markCurrentLimit(account.id, System.currentTimeMillis())
                failSend(o, failed.message ?: "Send failed")
            }
        }
        // A cancellation caught above is rethrown once the outcome is recorded.
        (failure as? CancellationException)?.let { throw it }
        attempt
    }

    internal fun smtpConnectFailure(e: Exception): Boolean = e is MailConnectException

    internal fun failSend(o: Outgoing, error: String): SendAttempt {
        putOutgoing(o.copy(state = OutState.Failed, error = error))
        // A failing notification never changes the returned result.
        runCatching { platform.notifySendFailed(o, error) }
        return SendAttempt(Result.failure(MailException(error)))
    }

}
