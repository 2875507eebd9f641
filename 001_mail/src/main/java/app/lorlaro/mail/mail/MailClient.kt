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
    private val password: (accountId: String) -> String?,
    private val cacheDir: File,
    /** Supplies the OAuth access token for OAuth accounts. */
    private val oauthTokens: (suspend (Account) -> String?)? = null,
) {
    private val stores = HashMap<String, IMAPStore>()
    private val locks = HashMap<String, Mutex>()
    private val idleStores = ConcurrentHashMap<String, Store>()

    constructor(secrets: Secrets, cacheDir: File, oauthTokens: (suspend (Account) -> String?)? = null) :
        this({ id -> secrets.getPassword(id) }, cacheDir, oauthTokens)

    /**
     * One Mutex per account id, created under the map's monitor so that concurrent callers for the
     * same id always get the same Mutex.
     */
    private fun lock(id: String) = synchronized(locks) { locks.getOrPut(id) { Mutex() } }

    private fun imapProps(
        s: ServerConfig,
        oauth: Boolean = false,
    ): Properties =
        Properties().apply {
            // Implicit TLS uses the "imaps" protocol, so every property key below must carry the
            // same prefix, or JavaMail ignores it.
            val p = if (s.security == Security.SSL) "imaps" else "imap"
            put("mail.store.protocol", p)
            put("mail.$p.host", s.host)
            put("mail.$p.port", s.port.toString())
            put("mail.$p.connectiontimeout", "15000")
            put("mail.$p.timeout", "30000")
            put("mail.$p.writetimeout", "30000")
            // Partial fetch is off, and each fetch reads in chunks of 1048576 bytes (1 MiB).
            put("mail.$p.partialfetch", "false")
            // Peek stops message fetches from setting the \Seen flag.
            put("mail.$p.peek", "true")
            put("mail.$p.fetchsize", "1048576")
            put("mail.$p.ssl.checkserveridentity", "true")
            if (s.security == Security.STARTTLS) {
                put("mail.$p.starttls.enable", "true")
                // Required means the connection fails if the server does not offer STARTTLS,
                // instead of carrying on in plaintext.
                put("mail.$p.starttls.required", "true")
            }
            // OAuth accounts sign in with a bearer token via SASL XOAUTH2, never a password.
            if (oauth) put("mail.$p.auth.mechanisms", "XOAUTH2")
            // Parse addresses leniently.
            put("mail.mime.address.strict", "false")
        }

    private fun smtpProps(
        s: ServerConfig,
        oauth: Boolean = false,
    ): Properties =
        Properties().apply {
            put("mail.transport.protocol", "smtp")
            put("mail.smtp.host", s.host)
            put("mail.smtp.port", s.port.toString())
            put("mail.smtp.auth", "true")
            put("mail.smtp.connectiontimeout", "15000")
            put("mail.smtp.timeout", "30000")
            // SMTP allows 60 s to write, twice the IMAP limit, since a send pushes the whole
            // message.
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

    /**
     * Open a connection and authenticate, returning the raw Store (not cached).
     */
    private fun openStore(
        s: ServerConfig,
        secret: String,
        username: String = s.username,
        oauth: Boolean = false,
    ): IMAPStore {
        val st = Session.getInstance(imapProps(s, oauth)).newImapStore(s, oauth)
        st.connect(s.host, s.port, username, secret)
        return st
    }

    fun verify(
        imap: ServerConfig,
        smtp: ServerConfig,
        password: String,
        altImapUser: String?,
        oauth: Boolean = false,
        altImap: List<ServerConfig> = emptyList(),
        altSmtp: List<ServerConfig> = emptyList(),
    ): Verified {
        // Plaintext candidates are allowed only for a single password config with no
        // alternate servers or usernames.
        val allowPlaintext = !oauth && altImap.isEmpty() && altSmtp.isEmpty() && altImapUser == null
        val imapCandidates = verificationCandidates(imap, altImap, allowPlaintext)
        val smtpCandidates = verificationCandidates(smtp, altSmtp, allowPlaintext)
        if (oauth) {
            val managed = altImap.isEmpty() &&
                altSmtp.isEmpty() &&
                altImapUser == null &&
                listOf("google", "microsoft").any {
                    oauthEndpointsAllowed(it, imap, smtp)
                }
            if (!managed) throw MailException("OAuth sign-in requires the provider's secure mail servers.")
        }
        if (imapCandidates.isEmpty() || smtpCandidates.isEmpty()) {
            throw MailException("Enter valid incoming and outgoing server settings.")
        }

        // Sign into the first IMAP candidate that works, also trying the alternate
        // username on the first candidate.
        var working: ServerConfig? = null
        var lastError: Throwable? = null
        for (candidate in imapCandidates) {
            var signedIn = false
            // The alternate username is tried only on the first candidate, after the configured
            // one.
            for (userOpt in if (candidate == imapCandidates.first() && altImapUser != null) listOf(candidate, candidate.copy(username = altImapUser)) else listOf(candidate)) {
                try {
                    // The store only proves the credentials work and is closed at once. A failure
                    // to close is ignored.
                    openStore(userOpt, password, userOpt.username, oauth).also { runCatching { it.close() } }
                    working = userOpt
                    signedIn = true
                    break
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    // Only the latest failure is kept, and it is thrown if no candidate signs in.
                    lastError = t
                }
            }
            if (signedIn) break
        }
        // This config may carry the alternate username, so the caller should keep it as returned.
        val imapCfg = working ?: throw (lastError ?: MailException("Couldn't sign in to any of the server names Lorlaro tried."))

        // Same for SMTP: the first candidate that connects and authenticates wins.
        var smtpCfg: ServerConfig? = null
        var smtpError: Throwable? = null
        for (candidate in smtpCandidates) {
            val t = Session.getInstance(smtpProps(candidate, oauth)).getTransport("smtp")
            val ok =
                try {
                    // SMTP always uses the candidate's own username, never the IMAP alternate.
                    t.connect(candidate.host, candidate.port, candidate.username, password)
                    true
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    smtpError = e
                    false
                }
            // The transport is closed whether or not it connected.
            runCatching { t.close() }
            if (ok) {
                smtpCfg = candidate
                break
            }
        }
        return Verified(imapCfg, smtpCfg ?: throw (smtpError ?: MailException("Couldn't reach the outgoing server.")))
    }

    /** Returns the sign-in secret: an OAuth token for OAuth accounts, the saved password otherwise. */
    private suspend fun secret(a: Account): String =
        if (a.isOAuth) {
            // This check runs on every sign-in, before any token is requested, so a token is never
            // fetched for servers that fail oauthEndpointsAllowed.
            if (!oauthEndpointsAllowed(a.oauthProvider, a.imap, a.smtp)) {
                throw MailException("OAuth sign-in requires the provider's secure mail servers. Sign in again from account settings.")
            }
            // A null or blank token is treated as an expired sign-in rather than sent to the
            // server.
            oauthTokens?.invoke(a).takeUnless { it.isNullOrBlank() }
                ?: throw MailException("The ${a.oauthLabel} sign-in for ${a.email} has expired. Open the account and tap Sign in again.")
        } else {
            password.invoke(a.id) ?: throw MailException("No saved password for ${a.email}. Sign in again from account settings.")
        }

    companion object {
    }
}
