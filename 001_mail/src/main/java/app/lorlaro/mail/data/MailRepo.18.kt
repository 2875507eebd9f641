package app.lorlaro.mail.data

import app.lorlaro.mail.mail.MailClient
import app.lorlaro.mail.mail.MailException
import app.lorlaro.mail.mail.friendly
import app.lorlaro.mail.mail.htmlToText
import java.io.File
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MailRepo internal constructor(
    private val client: MailClient?,
    val prefs: Prefs?,
) {
    internal val db: Db? = prefs?.let { Db(it.ctx) }

    private val localBodies = HashMap<String, Body>()
    internal val memBodies = HashMap<String, Body>()

    /**
     * Lookup order is localBodies, memBodies, db, then network; any hit returns without contacting
     * the server.
     */
    suspend fun body(m: Message): Result<Body> = localBodies[m.id]?.let { Result.success(it) }
        ?: memBodies[m.id]?.let { Result.success(it) }
        ?: withContext(Dispatchers.IO) { db?.body(m.id) }
            ?.let { Result.success(it) }
        ?: run {
            // Account is checked before client, so a removed account reports that even when
            // offline.
            val acct = account(m.accountId)
                ?: return Result.failure(MailException("Account removed"))
            val c = client ?: return Result.failure(MailException("Offline"))
            runCatching {
                withContext(Dispatchers.IO) {
                    c.fetchBody(acct, m).also {
                        // Caching in memory and db lets the next call skip the network.
                        memBodies[m.id] = it
                        db?.saveBody(m.id, it)
                    }
                }
            }.recoverCatching { throw MailException(friendly(it)) }
        }.onSuccess { b ->
            // Fill in a missing preview from the freshly fetched body.
            if (m.preview.isEmpty()) {
                val text = b.text ?: b.html?.let { htmlToText(it) }.orEmpty()
                // Whitespace runs collapse to one space, e.g. "Hi\n\n  there" becomes "Hi there",
                // capped at 300 chars.
                val p = text.replace(Regex("\\s+"), " ").trim().take(300)
                // Re-reads by id rather than copying m; skipped if the message no longer exists.
                message(m.id)?.let { replace(it.copy(preview = p, attachmentCount = b.attachments.size)) }
            }
        }

    suspend fun attachment(m: Message, info: AttachmentInfo): Result<File> {
        val acct = account(m.accountId)
            ?: return Result.failure(MailException("Account removed"))
        val c = client ?: return Result.failure(MailException("Offline"))
        return runCatching { withContext(Dispatchers.IO) { c.fetchAttachment(acct, m, info) } }
            .recoverCatching { throw MailException(friendly(it)) }
    }

    suspend fun rawSource(m: Message): Result<String> {
        val acct = account(m.accountId)
            ?: return Result.failure(MailException("Account removed"))
        val c = client ?: return Result.failure(MailException("Offline"))
        return runCatching { withContext(Dispatchers.IO) { c.fetchRawSource(acct, m) } }
            .recoverCatching { throw MailException(friendly(it)) }
    }
}
