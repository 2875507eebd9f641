package app.lorlaro.mail.mail

import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.Security
import app.lorlaro.mail.data.ServerConfig
import com.sun.mail.imap.IMAPStore
import java.io.File
import java.util.Properties
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.mail.Session
import javax.mail.Store
import kotlinx.coroutines.sync.Mutex

class MailClient(
    private val secrets: Secrets,
    private val cacheDir: File,
    /** Resolves an OAuth access token for an account. */
    private val oauthTokens: (suspend (Account) -> String?)? = null,
) {
    private val stores = HashMap<String, IMAPStore>()
    private val locks = HashMap<String, Mutex>()

    /** Connections held open for IDLE, kept apart from [stores]. */
    private val idleStores = ConcurrentHashMap<String, Store>()

    // One mutex per id, created on first use.
    private fun lock(id: String) = synchronized(locks) { locks.getOrPut(id) { Mutex() } }

    private fun imapProps(s: ServerConfig, oauth: Boolean = false): Properties = Properties().apply {
        val proto = if (s.security == Security.SSL) "imaps" else "imap"
        put("mail.store.protocol", proto)
        put("mail.$proto.host", s.host)
        put("mail.$proto.port", s.port.toString())
        put("mail.$proto.connectiontimeout", "15000")
        put("mail.$proto.timeout", "30000")
        put("mail.$proto.writetimeout", "30000")
        put("mail.$proto.partialfetch", "false")
        put("mail.$proto.fetchsize", "1048576")
        put("mail.$proto.ssl.checkserveridentity", "true")
        // Uses the "mail.imap." prefix directly; proto is "imap" whenever security isn't SSL. With
        // starttls.required, connect fails rather than continuing unencrypted if the server won't
        // upgrade.
        if (s.security == Security.STARTTLS) {
            put("mail.imap.starttls.enable", "true")
            put("mail.imap.starttls.required", "true")
        }
        // Forces XOAUTH2 and turns off LOGIN and PLAIN, so the token passed as the password is
        // never sent through a password mechanism.
        if (oauth) {
            put("mail.$proto.auth.mechanisms", "XOAUTH2")
            put("mail.$proto.auth.login.disable", "true")
            put("mail.$proto.auth.plain.disable", "true")
        }
        // Lenient parsing, so malformed addresses in headers are still read rather than rejected.
        put("mail.mime.address.strict", "false")
    }

    private fun smtpProps(s: ServerConfig, oauth: Boolean = false): Properties = Properties().apply {
        put("mail.transport.protocol", "smtp")
        put("mail.smtp.host", s.host)
        put("mail.smtp.port", s.port.toString())
        put("mail.smtp.auth", "true")
        put("mail.smtp.connectiontimeout", "15000")
        put("mail.smtp.timeout", "30000")
        put("mail.smtp.writetimeout", "60000")
        put("mail.smtp.ssl.checkserveridentity", "true")
        when (s.security) {
            Security.SSL -> put("mail.smtp.ssl.enable", "true")
            Security.STARTTLS -> {
                put("mail.smtp.starttls.enable", "true")
                put("mail.smtp.starttls.required", "true")
            }
            Security.NONE -> Unit
        }
        if (oauth) put("mail.smtp.auth.mechanisms", "XOAUTH2")
    }

    private fun openStore(
        s: ServerConfig,
        secret: String,
        username: String = s.username,
        oauth: Boolean = false,
    ): IMAPStore {
        val session = Session.getInstance(imapProps(s, oauth))
        // The protocol must match imapProps, or its "mail.$proto" settings won't apply to this
        // store.
        val store = session.getStore(if (s.security == Security.SSL) "imaps" else "imap") as IMAPStore
        store.connect(s.host, s.port, username, secret)
        return store
    }

    /**
     * Signs in to the first IMAP server that accepts the credentials and the first SMTP
     * server that does, trying the alternatives in order. Throws the last failure if none works.
     */
    fun verify(
        imap: ServerConfig,
        smtp: ServerConfig,
        password: String,
        altImapUser: String?,
        oauth: Boolean = false,
        altImap: List<ServerConfig> = emptyList(),
        altSmtp: List<ServerConfig> = emptyList(),
    ): Verified {
        var last: Throwable? = null
        // Blank user names are filled from the primary before dedup, so a blank entry and the
        // primary count as one candidate.
        val imapCandidates = (listOf(imap) + altImap)
            .map { c -> if (c.username.isBlank()) c.copy(username = imap.username) else c }
            .distinctBy { "${it.host}:${it.port}:${it.username}" }
        var working: ServerConfig? = null
        for (c in imapCandidates) {
            // The primary server is also tried with the alternative user name.
            val tried = if (c == imapCandidates.first() && altImapUser != null) {
                listOf(c, c.copy(username = altImapUser))
            } else {
                listOf(c)
            }
            for (t in tried) {
                // Cancellation is rethrown rather than recorded in last, so a cancelled check is
                // never reported as a sign-in failure.
                val store = try {
                    openStore(t, password, t.username, oauth)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    last = e
                    null
                } ?: continue
                // The connection only proves the credentials; only the config is kept.
                runCatching { store.close() }
                working = t
                break
            }
            // The inner break only leaves the user-name loop; this stops the candidate loop.
            if (working != null) break
        }
        val cfg = working
            ?: throw (last ?: MailException("Couldn't sign in to any of the server names Lorlaro tried."))

        var smtpOk: ServerConfig? = null
        var smtpErr: Throwable? = null
        val smtpCandidates = (listOf(smtp) + altSmtp)
            .map { c -> if (c.username.isBlank()) c.copy(username = smtp.username) else c }
            .distinctBy { "${it.host}:${it.port}:${it.username}" }
        for (s in smtpCandidates) {
            val t = Session.getInstance(smtpProps(s, oauth)).getTransport("smtp")
            val ok = try {
                t.connect(s.host, s.port, s.username, password)
                true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                smtpErr = e
                false
            }
            // Closed on success and failure alike; only the server config is returned.
            runCatching { t.close() }
            if (ok) {
                smtpOk = s
                break
            }
        }
        val smtpCfg = smtpOk
            ?: throw (smtpErr ?: MailException("Couldn't reach the outgoing server."))
        return Verified(cfg, smtpCfg)
    }

    private suspend fun secret(account: Account): String =
        if (account.isOAuth) {
            // A blank token is treated like a missing one and reported as an expired sign-in.
            oauthTokens?.invoke(account)?.takeIf { it.isNotBlank() }
                ?: throw MailException("The ${account.oauthLabel} sign-in for ${account.email} has expired. Open the account and tap Sign in again.")
        } else {
            secrets.get(account.id)
                ?: throw MailException("No saved password for ${account.email}. Sign in again from account settings.")
        }
}
