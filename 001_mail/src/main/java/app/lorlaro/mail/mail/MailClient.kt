/*
 * Reads mail over IMAP and sends it over SMTP through JavaMail, keeping one cached IMAPStore per
 * account id and one coroutine Mutex per id so calls for the same account run one at a time.
 * Public suspend methods first fetch the account's secret, then run their work inside withStore,
 * which opens or reuses the cached store and retries once when it finds the store closed. The
 * folder helpers open one folder, find messages by UID, act on them and close the folder without
 * expunging in a finally block. Sending, sender checks and size queries open their own SMTP
 * transport for each call. IDLE stores sit in a separate concurrent map, so stopIdle can close
 * them without the account lock.
 */
package app.lorlaro.mail.mail

import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.AttachmentInfo
import app.lorlaro.mail.data.Body
import app.lorlaro.mail.data.FolderRole
import app.lorlaro.mail.data.Message
import app.lorlaro.mail.data.Outgoing
import app.lorlaro.mail.data.Security
import app.lorlaro.mail.data.ServerConfig
import app.lorlaro.mail.data.humanSize
import com.sun.mail.iap.ProtocolException
import com.sun.mail.imap.IMAPFolder
import com.sun.mail.imap.IMAPStore
import com.sun.mail.imap.protocol.IMAPProtocol
import com.sun.mail.smtp.SMTPTransport
import com.sun.mail.util.MailLogger
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertificateException
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.Properties
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.activation.DataHandler
import javax.activation.FileDataSource
import javax.mail.Address
import javax.mail.AuthenticationFailedException
import javax.mail.FetchProfile
import javax.mail.Flags
import javax.mail.Folder
import javax.mail.FolderClosedException
import javax.mail.MessagingException
import javax.mail.Multipart
import javax.mail.Part
import javax.mail.Session
import javax.mail.Store
import javax.mail.StoreClosedException
import javax.mail.UIDFolder
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import javax.mail.internet.MimeUtility
import javax.mail.search.BodyTerm
import javax.mail.search.FromStringTerm
import javax.mail.search.HeaderTerm
import javax.mail.search.OrTerm
import javax.mail.search.SearchTerm
import javax.mail.search.SubjectTerm
import javax.net.ssl.SSLException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * IMAP read + SMTP send, backed by JavaMail.
 */
class MailClient(
    private val password: (accountId: String) -> String?,
    private val cacheDir: File,
    /** Supplies the OAuth access token for OAuth accounts. */
    private val oauthTokens: (suspend (Account) -> String?)? = null,
) {
    /**
     * Cached IMAP connection per account id. withStore fills or replaces an entry under that
     * account's Mutex, and disconnect removes and closes one.
     */
    private val stores = HashMap<String, IMAPStore>()
    /**
     * Mutex per account id. Entries are added by lock and never removed, so every later call for
     * an id waits on the same Mutex as earlier ones.
     */
    private val locks = HashMap<String, Mutex>()
    /** Connections held open for IDLE, kept apart from [stores]. */
    private val idleStores = ConcurrentHashMap<String, Store>()

    /**
     * Adapts a Secrets holder to the password lookup the primary constructor takes: the account id
     * is passed straight to secrets.get.
     */
    constructor(secrets: Secrets, cacheDir: File, oauthTokens: (suspend (Account) -> String?)? = null) :
        this({ id -> secrets.get(id) }, cacheDir, oauthTokens)

    /**
     * One Mutex per account id, created under the map's monitor so that concurrent callers for the
     * same id always get the same Mutex.
     */
    // One mutex per id, created on first use.
    private fun lock(id: String) = synchronized(locks) { locks.getOrPut(id) { Mutex() } }

    /**
     * Builds Session properties for an IMAP store. Every key is prefixed with the protocol name,
     * so one builder serves both imap and imaps. Timeouts are in milliseconds: 15 s to connect and
     * 30 s for reads and writes.
     */
    private fun imapProps(
        s: ServerConfig,
        oauth: Boolean = false,
    ): Properties =
        Properties().apply {
            // The prefix must match the protocol newImapStore picks, which applies the same SSL
            // test; otherwise JavaMail would read none of these settings. For example, SSL on port
            // 993 gives mail.imaps.host and mail.imaps.port.
            val p = if (s.security == Security.SSL) "imaps" else "imap"
            put("mail.store.protocol", p)
            put("mail.$p.host", s.host)
            put("mail.$p.port", s.port.toString())
            put("mail.$p.connectiontimeout", "15000")
            put("mail.$p.timeout", "30000")
            put("mail.$p.writetimeout", "30000")
            // partialfetch=false downloads each body part in one request instead of in chunks.
            // peek=true fetches bodies without setting \Seen, so building a preview or showing a
            // body does not mark the message read on the server.
            put("mail.$p.partialfetch", "false")
            put("mail.$p.peek", "true")
            // Buffer size for fetches, 1048576 bytes (1 MiB).
            put("mail.$p.fetchsize", "1048576")
            // The host name must match the server certificate, or the TLS handshake fails.
            put("mail.$p.ssl.checkserveridentity", "true")
            // With STARTTLS required, the connection fails if the server does not offer STARTTLS,
            // instead of going on in plaintext.
            if (s.security == Security.STARTTLS) {
                put("mail.$p.starttls.enable", "true")
                put("mail.$p.starttls.required", "true")
            }
            // OAuth accounts sign in with a bearer token via SASL XOAUTH2, never a password.
            // Forces XOAUTH2 and turns off LOGIN and PLAIN, so the token passed as the password is
            // never sent through a password mechanism.
            if (oauth) {
                put("mail.$p.auth.mechanisms", "XOAUTH2")
                put("mail.$p.auth.login.disable", "true")
                put("mail.$p.auth.plain.disable", "true")
            }
            // Parse addresses leniently.
            put("mail.mime.address.strict", "false")
        }

    /**
     * SMTP counterpart of imapProps. Authentication is always requested. The write timeout is 60 s
     * here, against 30 s for IMAP.
     */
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
            put("mail.smtp.writetimeout", "60000")
            put("mail.smtp.ssl.checkserveridentity", "true")
            // Picks the TLS mode. SSL means TLS from the first byte, STARTTLS means an upgrade
            // that must succeed, and NONE adds no TLS property at all.
            when (s.security) {
                Security.SSL -> put("mail.smtp.ssl.enable", "true")
                Security.STARTTLS -> {
                    put("mail.smtp.starttls.enable", "true")
                    put("mail.smtp.starttls.required", "true")
                }
                Security.NONE -> Unit
            }
            // OAuth accounts offer only the XOAUTH2 SASL mechanism for SMTP.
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
        // The store is built for the chosen security mode and then connected with an explicit
        // host, port, user and secret. The caller owns the returned store: verify closes it right
        // away, and withStore caches it in stores.
        val st = newImapStore(Session.getInstance(imapProps(s, oauth)), s, oauth)
        st.connect(s.host, s.port, username, secret)
        return st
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
        // Plaintext candidates are allowed only for a single password config with no
        // alternate servers or usernames.
        val allowPlaintext = !oauth && altImap.isEmpty() && altSmtp.isEmpty() && altImapUser == null
        // allowPlaintext is passed in explicitly, so a plaintext primary survives filtering only
        // when this is a password sign-in with no alternates of any kind.
        val imapCandidates = verificationCandidates(imap, altImap, allowPlaintext)
        val smtpCandidates = verificationCandidates(smtp, altSmtp, allowPlaintext)
        // OAuth is checked before any connection is made. There must be no alternate servers or
        // username, and the IMAP and SMTP pair must match one provider's allowed endpoints, so the
        // token never reaches another host.
        if (oauth) {
            val managed = altImap.isEmpty() &&
                altSmtp.isEmpty() &&
                altImapUser == null &&
                listOf("google", "microsoft").any {
                    oauthEndpointsAllowed(it, imap, smtp)
                }
            if (!managed) throw MailException("OAuth sign-in requires the provider's secure mail servers.")
        }
        // Filtering can drop every entry, for example a plaintext primary whose alternates are all
        // blank or out of range. Then there is nothing to try.
        if (imapCandidates.isEmpty() || smtpCandidates.isEmpty()) {
            throw MailException("Enter valid incoming and outgoing server settings.")
        }

        // Sign into the first IMAP candidate that works, also trying the alternate
        // username on the first candidate.
        var working: ServerConfig? = null
        var lastError: Throwable? = null
        // Tries candidates in order and stops at the first that signs in. lastError keeps only the
        // most recent failure, which is what the caller sees if every candidate fails.
        for (candidate in imapCandidates) {
            var signedIn = false
            // Only the first candidate is also tried with the alternate username, and only after
            // the configured one fails. With one candidate and altImapUser set, that makes two
            // attempts in all.
            for (userOpt in if (candidate == imapCandidates.first() && altImapUser != null) listOf(candidate, candidate.copy(username = altImapUser)) else listOf(candidate)) {
                try {
                    // The store is opened only to prove the credentials work and is closed at
                    // once. Errors from close are ignored so they cannot mask a successful
                    // sign-in.
                    openStore(userOpt, password, userOpt.username, oauth).also { runCatching { it.close() } }
                    working = userOpt
                    signedIn = true
                    break
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    lastError = t
                }
            }
            if (signedIn) break
        }
        // With no working config, the last failure is thrown; if no attempt was ever made, a
        // generic MailException is thrown instead.
        val imapCfg = working ?: throw (lastError ?: MailException("Couldn't sign in to any of the server names Lorlaro tried."))

        // Same for SMTP: the first candidate that connects and authenticates wins.
        var smtpCfg: ServerConfig? = null
        var smtpError: Throwable? = null
        for (candidate in smtpCandidates) {
            // Each SMTP candidate gets a fresh Session built from its own properties, so security
            // settings never leak from one attempt to the next.
            val t = Session.getInstance(smtpProps(candidate, oauth)).getTransport("smtp")
            val ok =
                try {
                    // SMTP signs in with the same password or token as IMAP, but with the
                    // candidate's own username.
                    t.connect(candidate.host, candidate.port, candidate.username, password)
                    true
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    smtpError = e
                    false
                }
            // The transport is closed after every attempt, whether or not it succeeded; the check
            // only needs connect to pass.
            runCatching { t.close() }
            if (ok) {
                smtpCfg = candidate
                break
            }
        }
        // Verified pairs the IMAP config that signed in, which may carry the alternate username,
        // with the first SMTP config that accepted the credentials.
        return Verified(imapCfg, smtpCfg ?: throw (smtpError ?: MailException("Couldn't reach the outgoing server.")))
    }

    /** Returns the sign-in secret: an OAuth token for OAuth accounts, the saved password otherwise. */
    private suspend fun secret(a: Account): String =
        if (a.isOAuth) {
            // The endpoint check is repeated on every call, so an account whose servers were later
            // edited away from the provider's hosts fails here before a token is requested.
            if (!oauthEndpointsAllowed(a.oauthProvider, a.imap, a.smtp)) {
                throw MailException("OAuth sign-in requires the provider's secure mail servers. Sign in again from account settings.")
            }
            // A null or blank token counts as expired.
            oauthTokens?.invoke(a).takeUnless { it.isNullOrBlank() }
                ?: throw MailException("The ${a.oauthLabel} sign-in for ${a.email} has expired. Open the account and tap Sign in again.")
        } else {
            // Password accounts look up the saved password by account id; a missing entry asks the
            // user to sign in again.
            password.invoke(a.id) ?: throw MailException("No saved password for ${a.email}. Sign in again from account settings.")
        }

    // ---- store access ----

    /**
     * Run [block] against a connected IMAPStore for [a]. In-place reconnect:
     * on StoreClosedException the store is closed, a fresh session is opened
     * with a newly fetched secret, and [block] is retried once.
     */
    private suspend fun <T> withStore(a: Account, block: (IMAPStore) -> T): T = lock(a.id).withLock {
        // The secret is fetched before the cache is checked, so a missing password or expired
        // token fails the call even while a connection is still open.
        val pw = secret(a)
        var st = stores[a.id]
        // A cached store is reused only while it reports connected. Otherwise the old one is
        // closed quietly and a new one replaces it in the cache.
        if (st == null || !st.isConnected) {
            runCatching { st?.close() }
            st = openStore(a.imap, pw, a.imap.username, a.isOAuth).also { stores[a.id] = it }
        }
        // block may run a second time. After StoreClosedException it runs on a fresh store opened
        // with a newly fetched secret. After FolderClosedException it runs again on the same
        // store. Any further failure propagates. Work block did before the failure can therefore
        // happen twice.
        try {
            return@withLock block(st!!)
        } catch (e: StoreClosedException) {
            runCatching { st!!.close() }
            val fresh = openStore(a.imap, secret(a), a.imap.username, a.isOAuth).also { stores[a.id] = it }
            return@withLock block(fresh)
        } catch (e: FolderClosedException) {
            return@withLock block(st!!)
        }
    }

    /** Drop a cached connection. */
    fun disconnect(id: String) {
        // Removes and closes the cached store under the map's monitor. The next withStore call for
        // the id then opens a new connection.
        synchronized(locks) {
            runCatching { stores.remove(id)?.close() }
        }
    }

    /** The account's folders with their roles (SPECIAL-USE, else names), in role order. */
    suspend fun folders(a: Account): List<app.lorlaro.mail.data.Folder> = withStore(a) { st ->
        listFolders(this, a, st)
    }

    /**
     * Decodes RFC 2047 encoded words such as =?UTF-8?B?...?=. If decoding fails, the raw text is
     * returned; null becomes "".
     */
    private fun decode(s: String?): String = s?.let { runCatching { MimeUtility.decodeText(it) }.getOrDefault(it) } ?: ""

    /**
     * Returns (display name, email). An Address that is not an InternetAddress gives its toString
     * as the name and an empty email. A blank personal name falls back to the local part before
     * '@'.
     */
    private fun addr(a: Address?): Pair<String, String> {
        val ia = a as? InternetAddress ?: return a?.toString().orEmpty() to ""
        val email = ia.address.orEmpty()
        val name = ia.personal?.takeIf { it.isNotBlank() } ?: email.substringBefore('@')
        return name to email
    }

    /**
     * Builds the app's Message from a fetched MimeMessage. The id is "accountId|path|uid". The
     * preview starts empty and is filled later during sync. The date uses the received date, then
     * the sent date, then the current time.
     */
    private fun header(a: Account, path: String, uid: Long, m: MimeMessage): Message {
        val (fromName, fromEmail) = addr(m.from?.firstOrNull())
        val to = (m.getRecipients(javax.mail.Message.RecipientType.TO) ?: emptyArray())
            .map { (it as? InternetAddress)?.toUnicodeString() ?: it.toString() }
        val cc = (m.getRecipients(javax.mail.Message.RecipientType.CC) ?: emptyArray())
            .map { (it as? InternetAddress)?.toUnicodeString() ?: it.toString() }
        // getHeader returns null when the header is absent, so a non-empty array means
        // List-Unsubscribe is present.
        val listUnsub = m.getHeader("List-Unsubscribe")?.isNotEmpty() ?: false
        val prec = m.getHeader("Precedence")?.firstOrNull()?.lowercase(Locale.ROOT)
        // A sender counts as automated when its lowercased address starts with noreply, no-reply,
        // donotreply or notifications@, or contains newsletter. For example, no-reply@ anything
        // sets the bulk flag even without list headers.
        val noreply = fromEmail.lowercase(Locale.ROOT).let {
            it.startsWith("noreply") || it.startsWith("no-reply") || it.startsWith("donotreply") ||
                it.contains("newsletter") || it.startsWith("notifications@")
        }
        // Arguments are positional. The reply-to address is kept only when it differs from the
        // sender, and the bulk flag is true if any of the list, precedence or sender tests
        // matched.
        return Message(
            "${a.id}|$path|$uid",
            a.id,
            path,
            uid,
            decode(fromName),
            fromEmail,
            to,
            cc,
            (m.replyTo?.firstOrNull() as? InternetAddress)?.address?.takeIf { it != fromEmail },
            decode(m.subject).ifBlank { "(no subject)" },
            "",
            (m.receivedDate ?: m.sentDate ?: Date()).time,
            !m.isSet(Flags.Flag.SEEN),
            m.isSet(Flags.Flag.FLAGGED),
            m.isSet(Flags.Flag.ANSWERED),
            countAttachments(m),
            m.messageID,
            m.getHeader("In-Reply-To")?.firstOrNull(),
            m.getHeader("References")?.firstOrNull(),
            listUnsub || prec == "bulk" || prec == "list" || noreply,
            m.size,
        )
    }

    /**
     * Counts attachments recursively. Multiparts add up their children. A leaf counts as 1 if its
     * disposition is attachment, or if it has a filename and is not text. message/rfc822 parts are
     * not opened. Any exception makes the whole subtree count 0.
     */
    private fun countAttachments(p: Part): Int = runCatching {
        when {
            p.isMimeType("multipart/*") -> (p.content as Multipart).let { mp ->
                (0 until mp.count).sumOf { countAttachments(mp.getBodyPart(it)) }
            }
            "attachment".equals(p.disposition, true) ||
                (p.fileName != null && !p.isMimeType("text/*")) -> 1
            else -> 0
        }
    }.getOrDefault(0)

    /**
     * Builds the list preview. Plain text is preferred; HTML is flattened with htmlToText. Lines
     * starting with '>' (quoted replies) are dropped, whitespace collapses to single spaces, and
     * the result is cut to 300 characters. For example, "Hi\n> old\nthanks" becomes "Hi thanks".
     */
    private fun preview(m: javax.mail.Message): String {
        val (raw, isHtml) = findText(m, plainFirst = true) ?: return ""
        val text = (if (isHtml) htmlToText(raw) else raw)
            .lines()
            .filterNot { it.trimStart().startsWith(">") }
            .joinToString(" ")
            .replace(Regex("""\s+"""), " ")
            .trim()
        return text.take(300)
    }

    /**
     * Depth-first search for the first non-attachment text part; returns the text and whether it is HTML.
     * Inside multipart/alternative, text/plain is tried first when [plainFirst], otherwise text/html.
     */
    // Returns the first readable text part and whether it is HTML.
    private fun findText(p: Part, plainFirst: Boolean): Pair<String, Boolean>? {
        // A text part whose content is not a String makes this call return null, so the enclosing
        // multipart goes on to its next part.
        if (p.isMimeType("text/plain") && !"attachment".equals(p.disposition, true))
            return (p.content as? String ?: return null) to false
        if (p.isMimeType("text/html") && !"attachment".equals(p.disposition, true))
            return (p.content as? String ?: return null) to true
        if (p.isMimeType("multipart/alternative")) {
            val mp = p.content as Multipart
            val parts = (0 until mp.count).map { mp.getBodyPart(it) }
            // sortedBy is stable. Parts other than the preferred type keep their original order
            // after it.
            val order = if (plainFirst) parts.sortedBy { if (it.isMimeType("text/plain")) 0 else 1 }
            else parts.sortedBy { if (it.isMimeType("text/html")) 0 else 1 }
            // The first part that yields text wins, and the loop returns it from findText.
            order.forEach { findText(it, plainFirst)?.let { r -> return r } }
            return null
        }
        if (p.isMimeType("multipart/*")) {
            val mp = p.content as Multipart
            for (i in 0 until mp.count) {
                findText(mp.getBodyPart(i), plainFirst)?.let { return it }
            }
        }
        // An embedded message is searched whatever its disposition, unlike text parts, which are
        // skipped when marked as attachments.
        if (p.isMimeType("message/rfc822")) {
            return findText(p.content as Part, plainFirst)
        }
        return null
    }

    // ── API ──

    suspend fun body(a: Account, msg: Message): Body {
        // Opens the message by UID and collects its bodies, attachments and inline images via
        // bodyFromMessage.
        return withStore(a) { st ->
            bodyFromMessage(msg, st)
        }
    }

    /**
     * Downloads one attachment through the private overload, which goes through
     * AttachmentDownloadCache.
     */
    suspend fun attachment(a: Account, msg: Message, info: AttachmentInfo): File {
        return withStore(a) { st ->
            attachment(msg, a, info, st)
        }
    }

    /**
     * Looks up each UID one at a time. UIDs the server no longer has give null and are skipped.
     * The folder is closed without expunge, so setting \Deleted here does not remove anything.
     */
    suspend fun setFlag(a: Account, path: String, uids: List<Long>, flag: Flags.Flag, value: Boolean) {
        withStore(a) { st ->
            val store = st
            val f = store.getFolder(path)
            try {
                f.open(Folder.READ_WRITE)
                val uf = f as UIDFolder
                val msgs = uids.mapNotNull { uf.getMessageByUID(it) as? MimeMessage }.toTypedArray<MimeMessage>()
                if (msgs.isNotEmpty()) f.setFlags(msgs, Flags(flag), value)
            } finally {
                try { f.close(false) } catch (_: Exception) {}
            }
        }
    }

    /**
     * Moves by UID through the private move, which uses MOVE when the server supports it.
     */
    suspend fun move(a: Account, from: String, uids: List<Long>, to: String) {
        withStore(a) { st ->
            move(from, uids, to, st)
        }
    }

    /**
     * Sets \Deleted and then expunges only the given messages through IMAPFolder.expunge(msgs).
     * Other messages already marked deleted stay in the folder.
     */
    suspend fun expunge(a: Account, path: String, uids: List<Long>) {
        withStore(a) { st ->
            val store = st
            val f = store.getFolder(path)
            try {
                f.open(Folder.READ_WRITE)
                val uf = f as UIDFolder
                val msgs = uids.mapNotNull { uf.getMessageByUID(it) as? MimeMessage }.toTypedArray<MimeMessage>()
                if (msgs.isNotEmpty()) {
                    f.setFlags(msgs, Flags(Flags.Flag.DELETED), true)
                    (f as IMAPFolder).expunge(msgs)
                }
            } finally {
                try { f.close(false) } catch (_: Exception) {}
            }
        }
    }

    /**
     * Reads the hierarchy separator from INBOX and rewrites '/' in the requested name to it. For
     * example, with separator '.', "Work/Old" becomes "Work.Old". The path is returned even when
     * the folder already existed.
     */
    suspend fun createFolder(a: Account, name: String): String {
        return withStore(a) { st ->
            val store = st
            val delim = store.defaultFolder.getFolder("INBOX").separator.toString()
            val path = if (delim != "/" && delim != "NIL") name.replace("/", delim) else name
            val f = store.getFolder(path)
            if (!f.exists()) f.create(Folder.HOLDS_MESSAGES)
            path
        }
    }

    /**
     * The whole message is written into memory before it is turned into a string, with no size
     * cap.
     */
    suspend fun source(a: Account, msg: Message): String {
        return withStore(a) { st ->
            val store = st
            val path = msg.folder
            val uid = msg.uid
            val f = store.getFolder(path)
            try {
                f.open(Folder.READ_ONLY)
                val uf = f as UIDFolder
                val m = uf.getMessageByUID(uid) ?: error("No such message")
                val out = java.io.ByteArrayOutputStream()
                m.writeTo(out)
                // The raw source is decoded as UTF-8 whatever charset the parts declare.
                // Bytes that are not valid UTF-8 become replacement characters.
                out.toString(Charsets.UTF_8)
            } finally {
                try { f.close(false) } catch (_: Exception) {}
            }
        }
    }

    /**
     * Creates the parent directories, then writes the raw RFC 822 bytes, replacing any existing
     * file at out.
     */
    suspend fun saveRaw(a: Account, msg: Message, out: File): File {
        return withStore(a) { st ->
            val store = st
            val path = msg.folder
            val uid = msg.uid
            val f = store.getFolder(path)
            try {
                f.open(Folder.READ_ONLY)
                val uf = f as UIDFolder
                val m = uf.getMessageByUID(uid) ?: error("No such message")
                out.parentFile?.mkdirs()
                out.outputStream().use { m.writeTo(it) }
                out
            } finally {
                try { f.close(false) } catch (_: Exception) {}
            }
        }
    }

    /**
     * Server search of one folder via searchInStore; at most the last 100 hits come back as
     * header-level Messages.
     */
    suspend fun search(a: Account, path: String, q: String): List<Message> {
        return withStore(a) { st ->
            searchInStore(path, q, a, st)
        }
    }

    // ── Send ──

    fun buildMime(a: Account, o: Outgoing, htmlBody: String?, plainBody: String): MimeMessage {
        // Parses address lists. An entry may hold several comma-separated addresses, and one
        // malformed entry makes InternetAddress.parse throw, which fails the whole build.
        fun parse(l: List<String>): Array<InternetAddress> =
            l.flatMap { InternetAddress.parse(it).asList() }.toTypedArray()

        // The session is needed only to construct the MimeMessage, so the SMTP properties are
        // built without the OAuth flag.
        val session = Session.getInstance(smtpProps(a.smtp))
        val m = MimeMessage(session)

        // With no custom from address, the account address and display name are used. With one,
        // its own name is used, falling back to the account display name. A blank name becomes
        // null, so the From header carries the address alone.
        val fromAddr = o.fromEmail?.takeIf { it.isNotBlank() } ?: a.email
        val fromName = (if (o.fromEmail.isNullOrBlank()) a.displayName else { o.fromName ?: a.displayName }).ifBlank { null }
        m.setFrom(InternetAddress(fromAddr, fromName, "UTF-8"))

        // To is always set, even from an empty list, while Cc and Bcc are set only when non-empty.
        m.setRecipients(javax.mail.Message.RecipientType.TO, parse(o.to))
        if (o.cc.isNotEmpty()) m.setRecipients(javax.mail.Message.RecipientType.CC, parse(o.cc))
        if (o.bcc.isNotEmpty()) m.setRecipients(javax.mail.Message.RecipientType.BCC, parse(o.bcc))

        m.setSubject(o.subject, "UTF-8")
        m.setSentDate(Date())

        o.inReplyTo?.let { m.setHeader("In-Reply-To", it) }
        o.references?.let { m.setHeader("References", it) }

        // Both headers mark the message high priority, since clients differ in which one they
        // read.
        if (o.highPriority) {
            m.setHeader("X-Priority", "1")
            m.setHeader("Importance", "high")
        }
        // Read receipts are requested to the account address, even when a custom from address is
        // used.
        if (o.receipt) {
            m.setHeader("Disposition-Notification-To", a.email)
        }
        m.setHeader("X-Mailer", "Lorlaro for Android")

        // body part: plain text alone, or an alternative of plain with calendar or html
        val cal = o.calendar
        // A calendar invite takes precedence over HTML: the alternative is then plain text plus
        // text/calendar, and htmlBody is not used. With neither, the body is plain text alone.
        val bodyPart: MimeBodyPart = when {
            cal != null -> {
                val alt = MimeMultipart("alternative")
                val textPart = MimeBodyPart().apply { setText(plainBody, "UTF-8") }
                alt.addBodyPart(textPart)
                val calPart = MimeBodyPart().apply {
                    // An invite sent without a method defaults to REPLY.
                    val method = o.calendarMethod ?: "REPLY"
                    dataHandler = DataHandler(javax.mail.util.ByteArrayDataSource(cal, "text/calendar; charset=UTF-8; method=$method"))
                    // The calendar data is sent unencoded with 8-bit transfer encoding.
                    setHeader("Content-Transfer-Encoding", "8bit")
                }
                alt.addBodyPart(calPart)
                MimeBodyPart().apply { setContent(alt) }
            }
            htmlBody == null -> MimeBodyPart().apply { setText(plainBody, "UTF-8") }
            else -> {
                val alt = MimeMultipart("alternative")
                val textPart = MimeBodyPart().apply { setText(plainBody, "UTF-8") }
                alt.addBodyPart(textPart)
                val htmlPart = MimeBodyPart().apply { setContent(htmlBody, "text/html; charset=UTF-8") }
                alt.addBodyPart(htmlPart)
                MimeBodyPart().apply { setContent(alt) }
            }
        }

        // attachments whose files exist
        val files = o.attachments.mapNotNull { at ->
            val f = at.path?.let { File(it) }?.takeIf { it.exists() } ?: return@mapNotNull null
            at to f
        }

        // With no attachments, the message content is the body itself. The cast is safe because
        // the cast branch runs only when a calendar or HTML part built a MimeMultipart above.
        if (files.isEmpty()) {
            if (htmlBody == null && cal == null) {
                m.setText(plainBody, "UTF-8")
            } else {
                m.setContent(bodyPart.content as MimeMultipart)
            }
        } else {
            // With attachments, a multipart/mixed holds the body first and then each file in list
            // order.
            val mixed = MimeMultipart("mixed")
            mixed.addBodyPart(bodyPart)
            for ((at, f) in files) {
                val part = MimeBodyPart().apply {
                    dataHandler = DataHandler(FileDataSource(f))
                    // Filenames are RFC 2047 encoded so non-ASCII names survive. The Content-Type
                    // set below overrides the type FileDataSource guessed and repeats the encoded
                    // name; a blank mime becomes application/octet-stream.
                    fileName = MimeUtility.encodeText(at.name, "UTF-8", null)
                    setDisposition("attachment")
                    val mime = at.mime.ifBlank { "application/octet-stream" }
                    setHeader("Content-Type", "$mime; name=\"${MimeUtility.encodeText(at.name, "UTF-8", null)}\"")
                }
                mixed.addBodyPart(part)
            }
            m.setContent(mixed)
        }

        // saveChanges fills in derived headers such as Message-ID and must come before the message
        // is sent or appended.
        m.saveChanges()
        return m
    }

    /**
     * Send the MIME message, and if [sentFolder] is given file a copy there.
     * Returns the server's declared maximum message size in bytes (the SMTP
     * SIZE advertisement), or 0 when unknown.
     */
    suspend fun send(a: Account, m: MimeMessage, sentFolder: String?): Long {
        // The secret is fetched before connecting, so an expired token fails here before anything
        // is sent.
        val pw = secret(a)
        val props = smtpProps(a.smtp, a.isOAuth)
        val session = Session.getInstance(props)
        val t = session.getTransport("smtp") as SMTPTransport
        var maxSize = 0L
        try {
            t.connect(a.smtp.host, a.smtp.port, a.smtp.username, pw)
            // Check the message against the server's advertised SIZE limit
            // (RFC 1870) before sending it.
            maxSize = runCatching { t.getExtensionParameter("SIZE")?.trim()?.toLong() ?: 0L }
                .getOrDefault(0L)
            // Counts the encoded size by writing the message into a counting stream. If that
            // fails, size is 0 and the pre-check cannot trigger. For example, a 30,000,000-byte
            // message against a 26,214,400 limit is refused before sendMessage.
            val size = runCatching { CountingStream().also { m.writeTo(it) }.count }.getOrDefault(0L)
            if (maxSize > 0 && size > maxSize) throw MailException(tooBig(size, maxSize))
            try {
                // allRecipients includes Bcc, so Bcc addresses get the message even though the
                // header is not transmitted.
                t.sendMessage(m, m.allRecipients)
            } catch (e: MessagingException) {
                // A server that rejects on size anyway (e.g. 552): report
                // the real cause instead of the raw error.
                val chain = generateSequence<Throwable>(e) { it.cause }.joinToString(" ") { it.message ?: "" }
                // The cause chain is searched as one string, since the size wording may sit in a
                // wrapped cause rather than the top exception; the word boundaries keep 552 from
                // matching inside a longer number.
                // The cause chain's text is matched because the SMTP reply code can sit in a
                // nested cause. Limit may still be 0 here when the server advertised none.
                if (Regex("""\b552\b|message size|size limit|too large|exceeds""",
                        RegexOption.IGNORE_CASE).containsMatchIn(chain)
                ) throw MailException(tooBig(size, maxSize), e)
                // Failures that do not look size-related are rethrown unchanged.
                throw e
            }
        } finally {
            // The transport is closed after success and after failure alike.
            runCatching { t.close() }
        }
        // Gmail keeps its own Sent copy, so none is saved there.
        if (a.saveSent && sentFolder != null && !a.imap.host.endsWith("gmail.com")) {
            // Failures while filing the copy are swallowed, so a message that went out still
            // counts as sent. withStore may run this block twice after a closed connection.
            runCatching { withStore(a) { st ->
                val f = st.getFolder(sentFolder)
                if (!f.exists()) f.create(javax.mail.Folder.HOLDS_MESSAGES)
                appendSent(sentFolder, m, st)
            } }
        }
        return maxSize
    }

    /**
     * Save (or update) the draft in the folder [path]. [replaceId] is the
     * Message-ID of the draft revision being replaced, so that only a single
     * copy stays instead of revisions accumulating.
     */
    suspend fun saveDraftTo(a: Account, mime: MimeMessage, path: String, replaceId: String?) = withStore(a) { st ->
        val f = st.getFolder(path) as IMAPFolder
        // Creates the drafts folder on first use.
        if (!f.exists()) f.create(javax.mail.Folder.HOLDS_MESSAGES)
        f.open(IMAPFolder.READ_WRITE)
        // Old copies are found before the append, so the new revision is never among them, even if
        // it carries the same Message-ID.
        val targets = draftMatches(f, replaceId)
        // Appending before removing the old copy means a failure leaves the
        // draft duplicated rather than lost.
        f.appendMessages(arrayOf(mime))
        // Throws when old copies exist on a server without UIDPLUS. The new copy has already been
        // appended at that point, so both stay.
        requireDraftExpunge(st, targets)
        expungeDrafts(f, targets)
        f.close(false)
    }

    /**
     * A null or malformed id gives an empty result, so nothing is deleted. The server's header
     * search may match substrings, so each hit is checked for an exact normalized key. Messages
     * with more than one Message-ID header are excluded by singleOrNull.
     */
    private fun draftMatches(f: IMAPFolder, id: String?): Array<javax.mail.Message> {
        val key = draftMessageIdKey(id) ?: return emptyArray()
        return f.search(HeaderTerm("Message-ID", key))
            .filter { draftMessageIdKey(it.getHeader("Message-ID")?.singleOrNull()) == key }
            .toTypedArray()
    }

    private fun requireDraftExpunge(st: IMAPStore, targets: Array<javax.mail.Message>) {
        // Removing only chosen messages relies on UID EXPUNGE from the UIDPLUS extension, so the
        // call refuses when there are targets and the server lacks it. With no targets there is
        // nothing to remove, so it passes.
        if (targets.isNotEmpty() && !st.hasCapability("UIDPLUS")) {
            throw MailException("This server does not support safely removing individual draft copies.")
        }
    }

    /**
     * Marks the targets \Deleted, then expunges just those messages. An empty array returns before
     * any server command.
     */
    private fun expungeDrafts(f: IMAPFolder, targets: Array<javax.mail.Message>) {
        if (targets.isEmpty()) return
        f.setFlags(targets, Flags(Flags.Flag.DELETED), true)
        f.expunge(targets)
    }

    /**
     * Addresses seen as sender in [sentPath] and in [receivedPaths], looking
     * only at the last [perFolder] messages of each folder, most recently seen first.
     */
    suspend fun ownAddresses(
        a: Account,
        sentPath: String?,
        receivedPaths: List<String>,
        perFolder: Int = 300,
    ): List<OwnAddress> = withStore(a) { st ->
        collectOwnAddresses(sentPath, receivedPaths, perFolder, st)
    }

    /**
     * Ask the server, without sending anything, whether [from] may send:
     * connect and issue MAIL FROM, then RSET rather than ever reaching DATA.
     *
     * Returns null when SMTP accepted the envelope, or the server's own
     * words when it refused.
     */
    suspend fun checkSender(a: Account, from: String): String? {
        // Same connection setup as send: secret, properties for the account's security mode, then
        // an authenticated SMTPTransport.
        val pw = secret(a)
        val props = smtpProps(a.smtp, a.isOAuth)
        val session = Session.getInstance(props)
        val t = session.getTransport("smtp") as SMTPTransport
        try {
            t.connect(a.smtp.host, a.smtp.port, a.smtp.username, pw)
            // CR and LF would end the command early and start another one.
            val code = t.simpleCommand("MAIL FROM:<${from.replace("\r", "").replace("\n", "")}>")
            val said = t.lastServerResponse?.trim()
            // Reset the envelope; DATA is never sent.
            runCatching { t.simpleCommand("RSET") }
            // Any 2xx reply means accepted and gives null. Otherwise the server's own reply line
            // is returned, or "Refused (code)" if there is none. For example, a 550 reply returns
            // that reply line.
            return if (code in 200..299) null else said ?: "Refused ($code)"
        } finally {
            runCatching { t.close() }
        }
    }

    // ---- settings copy: a folder of its own ----

    /**
     * File the settings text as a message in the settings folder, replacing
     * the earlier copies.
     */
    suspend fun saveSettingsCopy(a: Account, text: String): Unit = withStore(a) { st ->
        saveSettingsCopy(a, text, st)
    }

    /**
     * Read the newest settings copy back, found by its header, together
     * with the time it was sent.
     */
    suspend fun loadSettingsCopy(a: Account): Pair<String, Long>? = withStore(a) { st ->
        loadSettingsCopy(st)
    }

    /** Erase the settings copy by deleting its folder. */
    suspend fun deleteSettingsCopy(a: Account): Unit = withStore(a) { st ->
        deleteSettingsCopy(st)
    }

    /** Remove our draft (by Message-ID) from the server. */
    suspend fun deleteDraft(a: Account, path: String, messageId: String) = withStore(a) { st ->
        val f = st.getFolder(path) as IMAPFolder
        // A missing folder means there is nothing to delete, and the call returns quietly.
        if (!f.exists()) return@withStore
        f.open(IMAPFolder.READ_WRITE)
        // Exact Message-ID matches only. An invalid id matches nothing, so no message is touched.
        val hit = draftMatches(f, messageId)
        requireDraftExpunge(st, hit)
        expungeDrafts(f, hit)
        // The folder is closed without expunge. Removal was already done by expungeDrafts.
        f.close(false)
    }

    /** Load the server copy of a draft. */
    suspend fun remoteDraft(a: Account, msg: Message) =
        withStore(a) { st -> remoteDraftFromStore(msg, this, st) }

    /** Stop an idle watch by closing its store. */
    fun stopIdle(id: String) {
        // Removing before closing makes a second call for the same id return early instead of
        // closing twice.
        val st = idleStores.remove(id) ?: return
        runCatching { st.close() }
    }

    /**
     * Lists every selectable folder with a role, display name and depth. A separator that cannot
     * be read defaults to '/'.
     */
    private fun listFolders(mailClient: MailClient, account: Account, st: IMAPStore): List<app.lorlaro.mail.data.Folder> {
        val separator = runCatching { st.defaultFolder.separator }.getOrElse { '/' }
        // "*" lists the whole hierarchy at every depth, not just the top level.
        return st.defaultFolder.list("*").mapNotNull mapNotNull@{ folder ->
            val f = folder as IMAPFolder
            // Attributes are lowercased so that \Sent and \sent compare equal. If they cannot be
            // read, the list is empty and the role comes from the name alone.
            val atts = runCatching { f.attributes.toList() }.getOrElse { emptyList() }.map { a -> a.lowercase() }
            // \Noselect and \NonExistent folders cannot be opened, so they are left out.
            if (atts.any { it == "\\noselect" || it == "\\nonexistent" }) return@mapNotNull null
            // Skip the app's own folder.
            if (f.fullName == SETTINGS_FOLDER) return@mapNotNull null

            val full = f.fullName
            val name = f.name
            val lower = full.lowercase()
            // INBOX is matched case-insensitively first, then special-use attributes, then name
            // suffixes. For example, "INBOX.Sent Items" with no attributes ends in "sent items"
            // and becomes Sent.
            val role = when {
                // Special-use attributes first, then common folder names.
                full.equals("INBOX", true) -> FolderRole.Inbox
                atts.any { it == "\\sent" } -> FolderRole.Sent
                atts.any { it == "\\drafts" } -> FolderRole.Drafts
                atts.any { it == "\\trash" } -> FolderRole.Trash
                atts.any { it == "\\junk" } -> FolderRole.Junk
                atts.any { it == "\\archive" } -> FolderRole.Archive
                atts.any { it == "\\all" } -> FolderRole.All
                atts.any { it == "\\flagged" } -> FolderRole.Flagged
                // Fall back to common folder names for servers that send no attributes.
                lower.endsWith("sent") || lower.endsWith("sent items") || lower.endsWith("sent mail") || lower.endsWith("sent messages") -> FolderRole.Sent
                lower.endsWith("drafts") -> FolderRole.Drafts
                lower.endsWith("trash") || lower.endsWith("deleted items") || lower.endsWith("deleted messages") || lower.endsWith("bin") -> FolderRole.Trash
                lower.endsWith("spam") || lower.endsWith("junk") || lower.endsWith("junk e-mail") || lower.endsWith("bulk mail") -> FolderRole.Junk
                lower.endsWith("archive") || lower.endsWith("archives") -> FolderRole.Archive
                else -> FolderRole.Other
            }
            // Role folders get fixed display names; Other folders keep their last path segment.
            val display = when (role) {
                FolderRole.Inbox -> "Inbox"
                FolderRole.Sent -> "Sent"
                FolderRole.Drafts -> "Drafts"
                FolderRole.Trash -> "Trash"
                FolderRole.Junk -> "Junk"
                FolderRole.Archive -> "Archive"
                FolderRole.All -> "All Mail"
                FolderRole.Flagged -> "Starred"
                else -> name
            }
            // Nesting depth = separator count; special folders stay at the root.
            val depth = if (role == FolderRole.Other) full.count { it == separator } else 0
            app.lorlaro.mail.data.Folder(account.id, full, display, role, depth = depth)
        }.sortedWith(compareBy({ it.role.order }, { it.path.lowercase() }))
    }

    // ── SMTP ────────────────────────────────────────────────────────────

    /** The SMTP size limit the server advertises (SIZE, RFC 1870), or 0 when unknown. */
    suspend fun sendLimit(a: Account): Long {
        // Opens an authenticated SMTP session just to read the SIZE advertisement, then closes it.
        // Non-numeric or missing values give 0.
        val pw = secret(a)
        val s = Session.getInstance(smtpProps(a.smtp, a.isOAuth))
        val t = s.getTransport("smtp") as SMTPTransport
        try {
            t.connect(a.smtp.host, a.smtp.port, a.smtp.username, pw)
            return runCatching { t.getExtensionParameter("SIZE")?.trim()?.toLong() ?: 0L }.getOrDefault(0L)
        } finally { runCatching { t.close() } }
    }

    // ── Junk ──────────────────────────────────────────────────────────────

    suspend fun markJunk(a: Account, path: String, uids: List<Long>, junk: Boolean = true) =
        withStore(a) { st -> markJunkInStore(path, uids, junk, this, st) }

    // ── IDLE ──────────────────────────────────────────────────────────────

    /** Watch a folder with IDLE; [onChange] fires whenever the mailbox changes while [active] holds. */
    suspend fun idle(a: Account, path: String, active: () -> Boolean, onChange: () -> Unit): Boolean {
        // The secret is fetched once for the whole watch. The trailing callback records the Store
        // that ImapIdle hands back under the account id, so stopIdle can close it later.
        val pw = secret(a)
        return ImapIdle.run(
            imapProps(a.imap, a.isOAuth), a.imap, a.imap.username, pw, path, active, onChange,
            oauth = a.isOAuth,
        ) { st -> idleStores[a.id] = st }
    }

    /**
     * Pull UIDs + flags for the newest [limit] messages, fetch envelopes for UIDs not in
     * [known] and generate plain-text previews for up to 40 of them. Diffs against [known]
     * (UID→Message), which is ignored when the UIDVALIDITY changed.
     */
    suspend fun syncFolder(
        a: Account,
        path: String,
        cachedValidity: Long,
        known: Map<Long, Message>,
        limit: Int,
    ): SyncResult = withStore(a) { st ->
        syncFolderStore(path, cachedValidity, known, limit, a, st)
    }

    private fun syncFolderStore(
        path: String,
        cachedValidity: Long,
        known: Map<Long, Message>,
        limit: Int,
        a: Account,
        st: IMAPStore,
    ): SyncResult {
        // Opened read-only. With peek set, flag and header fetches here do not change \Seen.
        val f = st.getFolder(path) as IMAPFolder
        f.open(javax.mail.Folder.READ_ONLY)
        try {
            // UIDVALIDITY changes when the server renumbers the folder's UIDs.
            val validity = f.uidValidity
            // A changed UIDVALIDITY makes every cached UID meaningless.
            val baseline = if (validity != cachedValidity) emptyMap() else known
            // total counts the whole folder; unread falls back to 0 if the server cannot report
            // it.
            val total = f.messageCount
            val unread = runCatching { f.unreadMessageCount }.getOrDefault(0)
            // An empty folder reports every cached UID as removed and no upserts.
            if (total == 0) {
                return SyncResult(emptyList(), baseline.keys, validity, 0, 0, emptySet())
            }
            // Takes the newest limit messages by sequence number. For example, total 1000 and
            // limit 200 fetch 801..1000; a limit at or above total starts at 1.
            val start = maxOf(1, total - limit + 1)
            val msgs = f.getMessages(start, total)
            // Only UIDs and flags are fetched for the whole window, which is enough to diff
            // against the cache.
            f.fetch(msgs, FetchProfile().apply {
                add(UIDFolder.FetchProfileItem.UID)
                add(FetchProfile.Item.FLAGS)
            })
            // UID to message for the fetched window. It drives flag diffs, preview lookups and the
            // removed-UID check.
            val byUid = msgs.associateBy { f.getUID(it) }
            val newOnes = msgs.filter { !baseline.containsKey(f.getUID(it)) }
            if (newOnes.isNotEmpty()) {
                // Headers are only needed for messages not cached yet.
                f.fetch(newOnes.toTypedArray(), FetchProfile().apply {
                    add(FetchProfile.Item.ENVELOPE)
                    add(FetchProfile.Item.CONTENT_INFO)
                    add(FetchProfile.Item.SIZE)
                    add("List-Unsubscribe")
                    add("Precedence")
                    add("References")
                    add("In-Reply-To")
                })
            }
            val out = ArrayList<Message>()
            // Known messages are reported only when their flags changed.
            byUid.forEach { (uid, m) ->
                val old = baseline[uid] ?: return@forEach
                val unreadNow = !m.isSet(Flags.Flag.SEEN)
                val flaggedNow = m.isSet(Flags.Flag.FLAGGED)
                val answeredNow = m.isSet(Flags.Flag.ANSWERED)
                if (old.unread == unreadNow && old.flagged == flaggedNow && old.answered == answeredNow) {
                    return@forEach
                }
                out.add(old.copy(unread = unreadNow, flagged = flaggedNow, answered = answeredNow))
            }
            // A message whose headers fail to parse is left out without failing the sync. Its UID
            // is still in newUids.
            newOnes.forEach { m ->
                runCatching {
                    out.add(header(a, path, f.getUID(m), m as MimeMessage))
                }
            }
            // Fill previews for at most 40 of the new messages.
            out.filter { !baseline.containsKey(it.uid) && it.preview.isEmpty() }
                .sortedByDescending { it.uid }
                .take(40)
                .forEach { hm ->
                    val m = byUid[hm.uid] ?: return@forEach
                    runCatching {
                        val p = preview(m)
                        if (p.isNotEmpty()) {
                            // indexOf finds hm by data-class equality; the entry is replaced in
                            // place with its preview.
                            out[out.indexOf(hm)] = hm.copy(preview = p)
                        }
                    }
                }
            // Cached UIDs inside the fetched range that the server no longer has.
            val removed = baseline.keys.filter {
                it >= (byUid.keys.minOrNull() ?: Long.MAX_VALUE) && !byUid.containsKey(it)
            }.toSet()
            // newUids lists every UID in the window that was not in the baseline, including ones
            // whose headers failed.
            return SyncResult(out, removed, validity, unread, total, newOnes.map { f.getUID(it) }.toSet())
        } finally {
            // The folder is closed without expunge on every path, including the early return for
            // an empty folder.
            runCatching { f.close(false) }
        }
    }

    // Recursively collects the HTML and plain text bodies, inline images, a calendar invite
    // and the attachments of a MIME part tree.
    private fun walk(
        ics: Ref.ObjectRef<String?>,
        atts: ArrayList<AttachmentInfo>,
        html: Ref.ObjectRef<String?>,
        text: Ref.ObjectRef<String?>,
        cids: HashMap<String, String>,
        p: Part,
        id: String,
    ) {
        // Part ids are built from the root id with 1-based child indexes. With root "0", the
        // second child of the first multipart child is "0.1.2", and an embedded message's own part
        // is "$id.1".
        val disp = p.disposition
        if (p.isMimeType("multipart/*")) {
            val mp = p.content as Multipart
            for (i in 0 until mp.count) {
                walk(ics, atts, html, text, cids, mp.getBodyPart(i), id + "." + (i + 1))
            }
        } else if (p.isMimeType("message/rfc822") && !"attachment".equals(disp, ignoreCase = true)) {
            // Embedded messages are opened unless they are marked as attachments, so their text
            // can become the body.
            walk(ics, atts, html, text, cids, p.content as Part, "$id.1")
        } else if (p.isMimeType("text/calendar") || p.isMimeType("application/ics") ||
            p.fileName?.lowercase(Locale.ROOT)?.endsWith(".ics") == true
        ) {
            // Only the first calendar part is kept as the invite, decoded as UTF-8 from its raw
            // stream; a read failure leaves it null.
            if (ics.element == null) {
                ics.element = runCatching {
                    String(p.inputStream.use { it.readBytes() }, Charsets.UTF_8)
                }.getOrNull()
            }
            // A calendar part is also listed as an attachment when it is marked as one or has a
            // filename, with "invite.ics" as the fallback name.
            if ("attachment".equals(disp, ignoreCase = true) || p.fileName != null) {
                atts.add(
                    AttachmentInfo(
                        decode(p.fileName ?: "invite.ics"),
                        p.size.toLong().coerceAtLeast(0L),
                        "text/calendar",
                        id,
                    ),
                )
            }
        } else if (p.isMimeType("text/html") && !"attachment".equals(disp, ignoreCase = true) && html.element == null) {
            html.element = p.content as? String
        } else if (p.isMimeType("text/plain") && !"attachment".equals(disp, ignoreCase = true) &&
            text.element == null && p.fileName == null
        ) {
            text.element = p.content as? String
        } else {
            // Content-IDs are stored without their angle brackets, so html can be matched as
            // "cid:<id>".
            val cid = (p as? MimeBodyPart)?.contentID?.trim('<', '>')
            if (cid != null && p.isMimeType("image/*") && !"attachment".equals(disp, ignoreCase = true)) {
                // Inline images are embedded as data URIs keyed by their Content-ID.
                runCatching {
                    val bytes = p.inputStream.use { it.readBytes() }
                    // Inline images of 3,000,000 bytes or more are not embedded, and the return
                    // below also keeps them out of the attachment list.
                    if (bytes.size < 3000000) {
                        cids[cid] = "data:" + p.contentType.substringBefore(';').trim() + ";base64," +
                            Base64.getEncoder().encodeToString(bytes)
                    }
                }
                return
            }
            // Anything else is an attachment with its lowercased base MIME type. getSize may
            // return -1, which is raised to 0.
            val name = decode(p.fileName ?: "attachment")
            atts.add(
                AttachmentInfo(
                    name,
                    p.size.toLong().coerceAtLeast(0L),
                    p.contentType.substringBefore(';').trim().lowercase(Locale.ROOT),
                    id,
                ),
            )
        }
    }

    /**
     * Opens the message's folder read-only and walks the MIME tree once. A UID that no longer
     * exists raises a MailException asking the user to refresh.
     */
    private fun bodyFromMessage(msg: Message, st: IMAPStore): Body {
        val f = st.getFolder(msg.folder) as IMAPFolder
        f.open(javax.mail.Folder.READ_ONLY)
        try {
            val m = f.getMessageByUID(msg.uid) ?: throw MailException("This message was moved or deleted on the server.")
            var html: String? = null; var text: String? = null; var ics: String? = null
            val atts = mutableListOf<AttachmentInfo>(); val cids = hashMapOf<String, String>()
            // Collects the html/text bodies, the calendar invite, inline images and attachments
            fun walk(p: Part, id: String) {
                val disp = p.disposition; val fn = p.fileName
                when {
                    // Part ids here follow the same "0", "0.1", "0.1.2" scheme that attachment
                    // lookups rely on to find a part again.
                    p.isMimeType("multipart/*") -> { val mp = p.content as Multipart; for (i in 0 until mp.count) walk(mp.getBodyPart(i), "$id.${i + 1}") }
                    p.isMimeType("message/rfc822") && !Part.ATTACHMENT.equals(disp, true) -> walk(p.content as Part, "$id.1")
                    // The first calendar part is kept as the invite, and is also listed as an
                    // attachment when marked as one or named.
                    p.isMimeType("text/calendar") || p.isMimeType("application/ics") || (fn?.lowercase()?.endsWith(".ics") == true) -> {
                        if (ics == null) ics = runCatching { p.inputStream.use { it.readBytes().toString(Charsets.UTF_8) } }.getOrNull()
                        if (Part.ATTACHMENT.equals(disp, true) || fn != null) atts += AttachmentInfo(decode(fn ?: "invite.ics"), p.size.toLong().coerceAtLeast(0), "text/calendar", id)
                    }
                    // First non-attachment HTML and plain parts become the bodies; a named plain
                    // part is an attachment instead.
                    p.isMimeType("text/html") && !Part.ATTACHMENT.equals(disp, true) && html == null -> html = p.content as? String
                    p.isMimeType("text/plain") && !Part.ATTACHMENT.equals(disp, true) && text == null && p.fileName == null -> text = p.content as? String
                    (p as? MimeBodyPart)?.contentID?.trim('<', '>')
                        ?.takeIf { p.isMimeType("image/*") && !Part.ATTACHMENT.equals(disp, true) }
                        ?.let { cid ->
                            runCatching {
                                val bytes = (p as MimeBodyPart).inputStream.use { it.readBytes() }
                                if (bytes.size < 3_000_000) cids[cid] = "data:${p.contentType.substringBefore(';').trim()};base64,${Base64.getEncoder().encodeToString(bytes)}"
                            }
                        } != null -> Unit
                    else -> atts += AttachmentInfo(decode(p.fileName ?: "attachment"), p.size.toLong().coerceAtLeast(0), p.contentType.substringBefore(';').trim().lowercase(), id)
                }
            }
            // The walk starts at the message itself with id "0".
            walk(m, "0")
            // Each cid: reference in the HTML becomes the image's data URI. The plain text is left
            // as it is.
            cids.forEach { (cid, uri) -> html = html?.replace("cid:$cid", uri) }
            return Body(html, text, atts, ics)
        } finally { runCatching { f.close(false) } }
    }

    /**
     * Finds one part by the id the walker assigned, then copies it to
     * cacheDir/attachments/<uid>/<name>, replacing any earlier file there.
     */
    private fun attachmentFromMessage(msg: Message, info: AttachmentInfo, st: IMAPStore): File {
        val f = st.getFolder(msg.folder) as IMAPFolder
        f.open(javax.mail.Folder.READ_ONLY)
        try {
            val m = f.getMessageByUID(msg.uid) ?: throw MailException("This message was moved or deleted on the server.")
            var found: Part? = null
            fun find(p: Part, id: String) {
                // The id is compared before descending, so a multipart container itself can be
                // returned if its id is asked for.
                if (id == info.part) { found = p; return }
                when {
                    p.isMimeType("multipart/*") -> { val mp = p.content as Multipart; for (i in 0 until mp.count) find(mp.getBodyPart(i), "$id.${i + 1}") }
                    p.isMimeType("message/rfc822") -> find(p.content as Part, "$id.1")
                }
            }
            find(m, "0")
            val part = found ?: throw MailException("Attachment not found")
            val dir = File(cacheDir, "attachments/${msg.uid}").apply { mkdirs() }
            // Characters that are illegal in filenames become '_'. For example, "a/b:c.pdf" is
            // saved as "a_b_c.pdf".
            val out = File(dir, info.name.replace(Regex("[\\\\/:*?\"<>|]"), "_"))
            part.inputStream.use { inp -> out.outputStream().use { inp.copyTo(it) } }
            return out
        } finally { runCatching { f.close(false) } }
    }

    /**
     * Walks the message with different rules from bodyFromMessage: named parts that are not inline
     * become attachments, and inline Content-IDs map to part ids instead of data URIs.
     */
    private fun body(msg: Message, st: IMAPStore): Body {
        val f = st.getFolder(msg.folder) as IMAPFolder
        f.open(Folder.READ_ONLY)
        try {
            val m = f.getMessageByUID(msg.uid)
                ?: throw MailException("This message was moved or deleted on the server.")
            var html: String? = null; var text: String? = null; var ics: String? = null
            val atts = arrayListOf<AttachmentInfo>()
            val cids = hashMapOf<String, String>() // Content-Id -> safe uri

            fun walk(p: Part, id: String) {
                // Disposition is lowercased so it compares with Part.ATTACHMENT and Part.INLINE,
                // which are lowercase.
                val disp = p.disposition?.lowercase()
                val name = p.fileName?.let { runCatching { MimeUtility.decodeText(it) }.getOrDefault(it) }
                // The Content-Id header is read directly, and only its first value is used.
                val cid = (p.getHeader("Content-Id")?.firstOrNull())?.trim('<', '>')
                when {
                    p.isMimeType("text/html") && disp != Part.ATTACHMENT && html == null ->
                        html = p.content as? String
                    p.isMimeType("text/plain") && disp != Part.ATTACHMENT && text == null ->
                        text = p.content as? String
                    // The first text/calendar part becomes the invite, whatever its disposition.
                    p.isMimeType("text/calendar") && ics == null ->
                        ics = p.content as? String
                    disp == Part.ATTACHMENT || (name != null && disp != Part.INLINE) -> {
                        val safe = name ?: "attachment.bin"
                        atts += AttachmentInfo(safe, runCatching { p.size }.getOrDefault(-1).toLong(), p.contentType?.substringBefore(";")?.trim() ?: "application/octet-stream", id)
                        if (cid != null) cids[cid] = "cid-safe://$id"
                    }
                    // An inline part with a Content-ID maps its cid to the bare part id, which the
                    // HTML rewrite below puts in place of "cid:<id>".
                    disp == Part.INLINE && cid != null -> cids[cid] = id
                    p.isMimeType("multipart/*") -> (p.content as Multipart).let { mp ->
                        for (i in 0 until mp.count) walk(mp.getBodyPart(i), "$id.${i + 1}")
                    }
                    // A real attachment is often type-only ("application/x-lzh") with no
                    // Content-Disposition or filename; only treat plain text leaves as body.
                    else -> {
                        if (p.contentType.lowercase().startsWith("text/") && text == null)
                            text = runCatching { p.content as? String }.getOrNull()
                        else
                            atts += AttachmentInfo(name ?: "attachment", runCatching { p.size }.getOrDefault(-1).toLong(),
                                p.contentType?.substringBefore(";")?.trim() ?: "application/octet-stream", id)
                    }
                }
            }
            // The walk starts at id "0".
            walk(m, "0")
            // rewrite inline cid references to their resolved uris
            for ((cid, uri) in cids) html = html?.replace("cid:$cid", uri)
            return Body(html, text, atts, ics)
        } finally { runCatching { f.close(false) }
        }
    }

    // ── attachments, flags, move/delete ──

    private fun attachment(msg: Message, a: Account, info: AttachmentInfo, st: IMAPStore): File {
        // Finds the part by its walker id and hands it to AttachmentDownloadCache. The call passes
        // the account id, folder, UIDVALIDITY, UID, part id and name, together with a supplier
        // that opens the part's stream.
        val f = st.getFolder(msg.folder) as IMAPFolder
        f.open(Folder.READ_ONLY)
        try {
            val m = f.getMessageByUID(msg.uid)
                ?: throw MailException("This message was moved or deleted on the server.")
            var target: Part? = null
            fun walk(p: Part, id: String) {
                // A match stops descent into that branch. Sibling branches are still walked, but
                // their ids cannot match again.
                if (id == info.part) { target = p; return }
                if (p.isMimeType("multipart/*")) (p.content as Multipart).let { mp -> for (i in 0 until mp.count) walk(mp.getBodyPart(i), "$id.${i + 1}") }
                else if (p.isMimeType("message/rfc822")) walk(p.content as Part, "$id.1")
            }
            walk(m, "0")
            val part = target ?: throw MailException("Attachment not found")
            return AttachmentDownloadCache.fetch(cacheDir, a.id, msg.folder, f.uidValidity, msg.uid, info.part, info.name) { part.inputStream }
        } finally { runCatching { f.close(false) } }
    }

    private fun setFlag(folder: String, uids: List<Long>, flag: Flags.Flag, on: Boolean, st: IMAPStore) {
        val f = st.getFolder(folder) as IMAPFolder
        f.open(Folder.READ_WRITE)
        try {
            // The UIDs are resolved in one batch; UIDs the server no longer has come back as null
            // and are dropped.
            val msgs = f.getMessagesByUID(uids.toLongArray()).filterNotNull().toTypedArray()
            if (msgs.isNotEmpty()) f.setFlags(msgs, javax.mail.Flags(flag), on)
        } finally { runCatching { f.close(false) } }
    }

    private fun move(folder: String, uids: List<Long>, dest: String, st: IMAPStore) {
        val f = st.getFolder(folder) as IMAPFolder
        f.open(Folder.READ_WRITE)
        try {
            val msgs = f.getMessagesByUID(uids.toLongArray()).filterNotNull().toTypedArray()
            // Returning inside try still runs finally, so the folder is closed even when nothing
            // matched.
            if (msgs.isEmpty()) return
            val target = st.getFolder(dest)
            // Without MOVE, the move is copy, then \Deleted, then an expunge limited to the moved
            // messages. Other deleted messages in the source folder stay.
            if (st.hasCapability("MOVE")) f.moveMessages(msgs, target)
            else { f.copyMessages(msgs, target); f.setFlags(msgs, javax.mail.Flags(javax.mail.Flags.Flag.DELETED), true); f.expunge(msgs) }
        } finally { runCatching { f.close(false) } }
    }

    private fun expungeMessages(folder: String, uids: List<Long>, st: IMAPStore) {
        val f = st.getFolder(folder) as IMAPFolder
        f.open(Folder.READ_WRITE)
        try {
            // Batch UID lookup, then \Deleted and an expunge limited to these messages.
            val msgs = f.getMessagesByUID(uids.toLongArray()).filterNotNull().toTypedArray()
            if (msgs.isNotEmpty()) { f.setFlags(msgs, javax.mail.Flags(javax.mail.Flags.Flag.DELETED), true); f.expunge(msgs) }
        } finally { runCatching { f.close(false) } }
    }

    // ── folder management ──

    private fun createFolder(name: String, st: IMAPStore): String {
        val f = st.getFolder(name)
        // create returns false when the server refuses, which is turned into a readable error. An
        // existing folder is returned as it is.
        if (!f.exists() && !f.create(Folder.HOLDS_MESSAGES)) throw MailException("The server didn't allow creating \"$name\".")
        return f.fullName
    }

    private fun source(msg: Message, st: IMAPStore): String {
        val f = st.getFolder(msg.folder) as IMAPFolder
        f.open(Folder.READ_ONLY)
        try {
            val m = f.getMessageByUID(msg.uid)
                ?: throw MailException("This message was moved or deleted on the server.")
            val bos = java.io.ByteArrayOutputStream(); m.writeTo(bos)
            val bytes = bos.toByteArray()
            // Only the first 524,288 bytes (512 KiB) are decoded. A cut in the middle of a
            // multi-byte UTF-8 character ends in a replacement character.
            return String(bytes, 0, minOf(bytes.size, 512 * 1024), Charsets.UTF_8)
        } finally { runCatching { f.close(false) } }
    }

    // ── save raw message source ──

    private fun saveRaw(msg: Message, out: File, st: IMAPStore): File {
        val f = st.getFolder(msg.folder) as IMAPFolder
        f.open(Folder.READ_ONLY)
        try {
            val m = f.getMessageByUID(msg.uid)
                ?: throw MailException("This message was moved or deleted on the server.")
            out.parentFile?.mkdirs()
            // The write is buffered, and use closes the stream even when writeTo throws.
            out.outputStream().buffered().use { m.writeTo(it) }
            return out
        } finally { runCatching { f.close(false) } }
    }

    // Unparseable entries are skipped instead of failing the whole list.
    private fun parseAddresses(l: List<String>): Array<InternetAddress> =
        l.flatMap { s -> runCatching { InternetAddress.parse(s, false).toList() }.getOrDefault(emptyList()) }.toTypedArray()

        /**
         * Matches the query against From, Subject or body. Hits come back in sequence order, so
         * takeLast(100) keeps those with the highest sequence numbers.
         */
        private fun searchInStore(path: String, q: String, a: Account, st: IMAPStore): List<Message> {
            val f = st.getFolder(path) as IMAPFolder
            f.open(javax.mail.Folder.READ_ONLY)
            try {
                val term: SearchTerm = OrTerm(arrayOf(FromStringTerm(q), SubjectTerm(q), BodyTerm(q)))
                val found = f.search(term).takeLast(100).toTypedArray()
                // One fetch loads UIDs, flags, envelopes and the headers used by the bulk test for
                // every hit, instead of one round trip per message.
                val fp = FetchProfile()
                fp.add(UIDFolder.FetchProfileItem.UID)
                fp.add(FetchProfile.Item.FLAGS)
                fp.add(FetchProfile.Item.ENVELOPE)
                fp.add(FetchProfile.Item.CONTENT_INFO)
                fp.add(FetchProfile.Item.SIZE)
                fp.add("List-Unsubscribe")
                fp.add("Precedence")
                f.fetch(found, fp)
                // Messages whose headers fail to parse are dropped from the results.
                return found.mapNotNull { m -> runCatching { header(a, path, f.getUID(m), m as MimeMessage) }.getOrNull() }
            } finally {
                runCatching { f.close(false) }
            }
        }

    /** Next link in an exception's cause chain. */
    private fun causeOf(it: Throwable): Throwable? = it.cause

    /** Message text of an exception, empty if it has none. */
    private fun messageOf(it: Throwable): CharSequence = it.message ?: ""

    /** Files a sent message into the Sent folder, marked as read. */
    private fun appendSent(sentFolder: String, m: MimeMessage, st: IMAPStore) {
        // \Seen is set on the message before appending, so the filed copy arrives already read.
        val f = st.getFolder(sentFolder)
        m.setFlag(Flags.Flag.SEEN, true); f.appendMessages(arrayOf(m))
    }

    private fun saveDraftInStore(
        replaceId: String?,
        path: String,
        mime: MimeMessage,
        st: IMAPStore,
    ) {
        // A replaceId that does not normalize to a valid key is refused before the folder is
        // opened, so the old draft is not left as a duplicate.
        if (replaceId != null && draftMessageIdKey(replaceId) == null) {
            throw MailException("The previous draft has an invalid Message-ID and cannot be safely replaced.")
        }
        val f = st.getFolder(path) as IMAPFolder
        f.open(javax.mail.Folder.READ_WRITE)
        try {
            val old = draftMatches(f, replaceId)
            // The UIDPLUS check runs before the append here. A server without it leaves the folder
            // untouched when old copies exist.
            requireDraftExpunge(st, old)
            // The appended copy carries \Draft.
            mime.setFlag(Flags.Flag.DRAFT, true)
            f.appendMessages(arrayOf(mime))
            // Old copies are removed only after the new copy is in the folder.
            expungeDrafts(f, old)
        } finally {
            runCatching { f.close(false) }
        }
    }

    private fun addOwnAddress(
        seen: LinkedHashMap<String, OwnAddress>, raw: String?, name: String?,
        how: String, date: Long,
    ) {
        if (raw == null) return
        // Trims whitespace and angle brackets and lowercases the address; OwnAddresses.plausible
        // then decides whether to keep it.
        val bare = raw.trim().trim('<', '>').lowercase()
        if (!OwnAddresses.plausible(bare)) return
        val prev = seen[bare]
        // Merges with any earlier sighting. A non-blank new name wins over the old one,
        // how-letters are merged and sorted ("s" then "r" gives "rs"), lastSeen keeps the later
        // date, and count rises by one.
        seen[bare] = OwnAddress(
            email = bare,
            name = name?.takeIf { it.isNotBlank() } ?: prev?.name ?: "",
            how = ((prev?.how ?: "") + how).toSortedSet().joinToString(""),
            lastSeen = maxOf(date, prev?.lastSeen ?: 0L),
            count = (prev?.count ?: 0) + 1,
        )
    }

    /**
     * Scans the sent folder first, then each received folder. Insertion order in seen follows the
     * first sighting.
     */
    private fun collectOwnAddresses(
        sentPath: String?, receivedPaths: List<String>, perFolder: Int,
        st: IMAPStore,
    ): List<OwnAddress> {
        val seen = LinkedHashMap<String, OwnAddress>()
        val targets = buildList {
            sentPath?.let { add(it to true) }
            receivedPaths.forEach { add(it to false) }
        }
        for ((path, isSent) in targets) {
            // Folders that cannot be looked up or do not exist are skipped rather than failing the
            // scan.
            val f = runCatching { st.getFolder(path) as IMAPFolder }.getOrNull() ?: continue
            if (!runCatching { f.exists() }.getOrDefault(false)) continue
            f.open(javax.mail.Folder.READ_ONLY)
            try {
                val total = f.messageCount
                // continue inside try still runs finally, so an empty folder is closed too.
                if (total == 0) continue
                // Looks at the newest perFolder messages by sequence number. For example, 1000
                // messages with perFolder 300 read 701..1000.
                val batch = f.getMessages(maxOf(1, total - perFolder + 1), total)
                val fp = FetchProfile()
                fp.add(FetchProfile.Item.ENVELOPE)
                OwnAddresses.headers.forEach { fp.add(it) }
                f.fetch(batch, fp)
                // A message whose headers fail is skipped; the scan goes on with the rest.
                for (m in batch) runCatching {
                    val rcvd = (m.receivedDate ?: m.sentDate)?.time ?: 0L
                    // In the sent folder the From address counts as own ("s"). In received folders
                    // every address in the OwnAddresses headers counts ("r").
                    if (isSent) {
                        val a = m.from?.firstOrNull() as? InternetAddress
                        addOwnAddress(seen, a?.address, a?.personal, "s", rcvd)
                    } else OwnAddresses.headers.forEach { hname ->
                        m.getHeader(hname)?.forEach { value ->
                            OwnAddresses.parse(value).forEach {
                                addOwnAddress(seen, it, null, "r", rcvd)
                            }
                        }
                    }
                }
            } finally {
                runCatching { f.close(false) }
            }
        }
        // Newest lastSeen first. The sort is stable, so ties keep first-seen order.
        return seen.values.sortedByDescending { it.lastSeen }
    }

    private fun remoteDraftWalk(
        p: javax.mail.Part,
        id: String,
        html: Ref.ObjectRef<String?>,
        text: Ref.ObjectRef<String?>,
        atts: ArrayList<AttachmentInfo>,
    ) {
        // Same part-id scheme as the other walkers. Only the first non-attachment HTML and plain
        // parts become bodies; everything else, calendar and inline images included, is listed as
        // an attachment.
        val disp = p.disposition
        when {
            p.isMimeType("multipart/*") -> {
                val mp = p.content as Multipart
                for (i in 0 until mp.count) remoteDraftWalk(mp.getBodyPart(i), "$id.${i + 1}", html, text, atts)
            }
            // Descend into an embedded message unless it is marked as an attachment.
            p.isMimeType("message/rfc822") && !disp.equals(Part.ATTACHMENT, true) ->
                remoteDraftWalk(p.content as javax.mail.Part, "$id.1", html, text, atts)
            p.isMimeType("text/html") && !disp.equals(Part.ATTACHMENT, true) && html.element == null ->
                html.element = p.content as? String
            p.isMimeType("text/plain") && !disp.equals(Part.ATTACHMENT, true) && text.element == null &&
                p.fileName == null ->
                text.element = p.content as? String
            else -> atts.add(AttachmentInfo(decode(p.fileName ?: "attachment"), p.size.toLong().coerceAtLeast(0),
                p.contentType.substringBefore(';').trim().lowercase(), id))
        }
    }

    private fun remoteDraftAddrs(m: javax.mail.Message, t: javax.mail.Message.RecipientType): List<String> =
        runCatching {
            // Formats each address as "Name <address>", or just the address when there is no name.
            // Non-InternetAddress entries are dropped, and any failure gives an empty list.
            m.getRecipients(t)?.mapNotNull { (it as? InternetAddress)?.let { a ->
                a.address?.let { addr -> if (!a.personal.isNullOrBlank()) "${a.personal} <$addr>" else addr }
            } } ?: emptyList()
        }.getOrDefault(emptyList())

    /**
     * Delete the draft with `messageId` from `folderPath`, opening the folder read-write and closing it
     * without expunge afterwards, also when the removal fails.
     *
     * @param messageId the draft's Message-ID to remove.
     * @param folderPath the draft folder to open.
     * @param st the store to read `folderPath` from.
     * @throws Exception on folder/search/expunge failure.
     */
    private fun deleteDraft(messageId: String, folderPath: String, st: IMAPStore) {
        // An invalid Message-ID returns before the folder is opened.
        if (draftMessageIdKey(messageId) == null) return
        val f = st.getFolder(folderPath) as IMAPFolder
        f.open(javax.mail.Folder.READ_WRITE)
        try {
            val targets = draftMatches(f, messageId)
            requireDraftExpunge(st, targets)
            expungeDrafts(f, targets)
        } catch (e: Throwable) {
            runCatching { f.close(false) }
            throw e
        }
        runCatching { f.close(false) }
    }

    /**
     * Store `content` as the settings copy in the unsubscribed `Lorlaro` folder, replacing older copies.
     *
     * @param account the account whose address the message is from and to.
     * @param content the encrypted settings text to attach.
     * @param st an open authenticated store.
     */
    private fun saveSettingsCopy(account: Account, content: String, st: IMAPStore) {
        // Creates the settings folder if needed and unsubscribes it. The failure of the
        // unsubscribe is ignored.
        val f = st.getFolder(SETTINGS_FOLDER) as IMAPFolder
        if (!f.exists()) f.create(javax.mail.Folder.HOLDS_MESSAGES)
        runCatching { f.setSubscribed(false) }
        f.open(javax.mail.Folder.READ_WRITE)
        try {
            // The message needs only a bare Session, since it is appended over IMAP and never
            // sent.
            val msg = MimeMessage(Session.getInstance(Properties()))
            msg.setFrom(InternetAddress(account.email))
            msg.setRecipients(javax.mail.Message.RecipientType.TO, account.email)
            msg.setSubject(SETTINGS_SUBJECT, "UTF-8")
            msg.sentDate = Date()
            // The marker header is how loads and later saves find settings copies.
            msg.setHeader(SETTINGS_HEADER, "1")
            val body = MimeBodyPart().apply {
                setText("Lorlaro keeps an encrypted copy of your settings here so a new phone or computer " +
                    "can restore them. Only your passphrase can open it. You can delete this folder to remove it.", "UTF-8")
            }
            // The text is set first and its Content-Type then overridden to JSON; the filename is
            // how loadSettingsCopy finds it again.
            val att = MimeBodyPart().apply {
                setText(content, "UTF-8")
                fileName = "lorlaro-settings.json"
                setHeader("Content-Type", "application/json; charset=UTF-8")
            }
            msg.setContent(MimeMultipart().apply { addBodyPart(body); addBodyPart(att) })
            // Marked read so the copy never shows as unread mail.
            msg.setFlag(Flags.Flag.SEEN, true)
            // Collect the old copies, append the new one, and only then delete the old ones.
            val old = f.search(HeaderTerm(SETTINGS_HEADER, "1"))
            f.appendMessages(arrayOf(msg))
            if (old.isNotEmpty()) {
                old.forEach { it.setFlag(Flags.Flag.DELETED, true) }
                // expunge() with no arguments removes every \Deleted message in the folder, not
                // only the old copies; close(true) expunges again.
                f.expunge()
            }
        } finally { runCatching { f.close(true) } }
    }

    /** Fetch the newest settings copy in the `Lorlaro` folder with its sent time, or null when there is none. */
    private fun loadSettingsCopy(st: IMAPStore): Pair<String, Long>? {
        val f = st.getFolder(SETTINGS_FOLDER) as IMAPFolder
        if (!f.exists()) return null
        f.open(javax.mail.Folder.READ_ONLY)
        try {
            // The newest copy is picked by sent date; a missing date counts as 0.
            val newest = f.search(HeaderTerm(SETTINGS_HEADER, "1")).maxByOrNull { it.sentDate?.time ?: 0L } as? MimeMessage
                ?: return null
            // A copy that is not multipart, or has no part named lorlaro-settings.json, gives
            // null.
            val mp = newest.content as? Multipart ?: return null
            val parts = (0 until mp.count).map { mp.getBodyPart(it) }
            return parts.firstOrNull { it.fileName == "lorlaro-settings.json" }?.inputStream
                ?.readBytes()?.let { String(it, Charsets.UTF_8) }?.let { it to (newest.sentDate?.time ?: 0L) }
        } finally { runCatching { f.close(false) } }
    }

    /** Delete the `Lorlaro` folder holding the settings copy, if it exists. */
    private fun deleteSettingsCopy(st: IMAPStore) {
        val f = st.getFolder(SETTINGS_FOLDER) as IMAPFolder
        if (f.exists()) {
            runCatching { if (f.isOpen) f.close(false) }
            // delete(true) removes the folder together with any subfolders and messages in it.
            f.delete(true)
        }
    }

    /** A server draft re-opened for editing: who it was to / what it said, rebuilt off the wire. */
    private fun setFlagOnServer(path: String, uids: List<Long>, flag: Flags.Flag, value: Boolean, st: IMAPStore) {
        // Opens the folder read-write, batch-resolves the UIDs and sets or clears the flag;
        // missing UIDs are skipped.
        val f = st.getFolder(path) as IMAPFolder
        f.open(javax.mail.Folder.READ_WRITE)
        try {
            val msgs = f.getMessagesByUID(uids.toLongArray()).filterNotNull().toTypedArray()
            if (msgs.isNotEmpty()) f.setFlags(msgs, Flags(flag), value)
        } finally { runCatching { f.close(false) } }
    }

    /**
     * Same as move: MOVE when advertised, otherwise copy, \Deleted and an expunge limited to these
     * messages.
     */
    private fun moveOnServer(from: String, uids: List<Long>, to: String, st: IMAPStore) {
        val f = st.getFolder(from) as IMAPFolder
        f.open(javax.mail.Folder.READ_WRITE)
        try {
            val msgs = f.getMessagesByUID(uids.toLongArray()).filterNotNull().toTypedArray()
            if (msgs.isEmpty()) return
            val dest = st.getFolder(to)
            if (st.hasCapability("MOVE")) f.moveMessages(msgs, dest) else {
                f.copyMessages(msgs, dest); f.setFlags(msgs, Flags(Flags.Flag.DELETED), true); f.expunge(msgs)
            }
        } finally { runCatching { f.close(false) } }
    }

    /**
     * Same as expungeMessages: only the given UIDs are expunged.
     */
    private fun expungeOnServer(path: String, uids: List<Long>, st: IMAPStore) {
        val f = st.getFolder(path) as IMAPFolder
        f.open(javax.mail.Folder.READ_WRITE)
        try {
            val msgs = f.getMessagesByUID(uids.toLongArray()).filterNotNull().toTypedArray()
            if (msgs.isNotEmpty()) { f.setFlags(msgs, Flags(Flags.Flag.DELETED), true); f.expunge(msgs) }
        } finally { runCatching { f.close(false) } }
    }

    /**
     * Same as createFolder: a refused create becomes a MailException, and the full server name is
     * returned.
     */
    private fun createFolderOnServer(name: String, st: IMAPStore): String {
        val folder = st.getFolder(name)
        if (!folder.exists() && !folder.create(javax.mail.Folder.HOLDS_MESSAGES)) throw MailException("The server didn't allow creating \"$name\".")
        return folder.fullName
    }

    // ===================== FOLDER LIST =====================

    private fun folders(a: Account, st: IMAPStore): List<app.lorlaro.mail.data.Folder> {
        val sep = runCatching { st.defaultFolder.separator }.getOrDefault('/')
        return st.defaultFolder.list("*").mapNotNull { f ->
            val imf = f as IMAPFolder
            val attrs = runCatching { imf.attributes.toList() }.getOrDefault(emptyList()).map { it.lowercase() }
            // \Noselect and \NonExistent folders cannot be opened, so they are skipped.
            val noSelect = "\\noselect" in attrs || "\\nonexistent" in attrs
            if (noSelect) return@mapNotNull null
            val full = imf.fullName
            val name = imf.name
            val lower = full.lowercase()
            // Special-use attributes win; otherwise guess the role from the folder name
            val role = when {
                full.equals("INBOX", true) -> FolderRole.Inbox
                "\\sent" in attrs -> FolderRole.Sent
                "\\drafts" in attrs -> FolderRole.Drafts
                "\\trash" in attrs -> FolderRole.Trash
                "\\junk" in attrs -> FolderRole.Junk
                "\\archive" in attrs -> FolderRole.Archive
                "\\all" in attrs -> FolderRole.All
                "\\flagged" in attrs -> FolderRole.Flagged
                lower.endsWith("sent") || lower.endsWith("sent items") || lower.endsWith("sent mail") || lower.endsWith("sent messages") -> FolderRole.Sent
                lower.endsWith("drafts") -> FolderRole.Drafts
                lower.endsWith("trash") || lower.endsWith("deleted items") || lower.endsWith("deleted messages") || lower.endsWith("bin") -> FolderRole.Trash
                lower.endsWith("spam") || lower.endsWith("junk") || lower.endsWith("junk e-mail") || lower.endsWith("bulk mail") -> FolderRole.Junk
                lower.endsWith("archive") || lower.endsWith("archives") -> FolderRole.Archive
                else -> FolderRole.Other
            }
            val display = when (role) {
                FolderRole.Inbox -> "Inbox"; FolderRole.Sent -> "Sent"; FolderRole.Drafts -> "Drafts"
                FolderRole.Trash -> "Trash"; FolderRole.Junk -> "Junk"; FolderRole.Archive -> "Archive"
                FolderRole.All -> "All Mail"; FolderRole.Flagged -> "Starred"; else -> name
            }
            // Depth counts separators only for Other folders; role folders sit at depth 0.
            app.lorlaro.mail.data.Folder(a.id, full, display, role, depth = if (role == FolderRole.Other) full.count { it == sep } else 0)
        }.sortedWith(compareBy({ it.role.ordinal }, { it.name.lowercase() }))
    }

    // ===================== SYNC =====================

    /**
     * Pull UIDs + flags for the newest [limit] messages, fetch envelopes for UIDs not in
     * [known] and generate plain-text previews for up to 40 of them. Diffs against [known]
     * (UID→Message), which is ignored when the UIDVALIDITY changed.
     */
    private fun syncFolder(
        a: Account,
        path: String,
        cachedValidity: Long,
        known: Map<Long, Message>,
        limit: Int,
        st: IMAPStore
    ): SyncResult {
        val f = st.getFolder(path) as IMAPFolder
        f.open(javax.mail.Folder.READ_ONLY)
        try {
            val validity = f.uidValidity
            // A changed UIDVALIDITY discards the cache, so every fetched message counts as new.
            val baseline = if (validity != cachedValidity) emptyMap() else known
            val total = f.messageCount
            val unread = runCatching { f.unreadMessageCount }.getOrDefault(0)
            if (total == 0) {
                return SyncResult(emptyList(), baseline.keys, validity, 0, 0, emptySet())
            }
            // The window is the newest limit messages by sequence number, never starting below 1.
            val start = maxOf(1, total - limit + 1)
            val msgs = f.getMessages(start, total)
            f.fetch(msgs, FetchProfile().apply {
                add(UIDFolder.FetchProfileItem.UID)
                add(FetchProfile.Item.FLAGS)
            })
            val byUid = msgs.associateBy { f.getUID(it) }
            val newOnes = msgs.filter { !baseline.containsKey(f.getUID(it)) }
            if (newOnes.isNotEmpty()) {
                // Headers are fetched only for messages missing from the baseline.
                f.fetch(newOnes.toTypedArray(), FetchProfile().apply {
                    add(FetchProfile.Item.ENVELOPE)
                    add(FetchProfile.Item.CONTENT_INFO)
                    add(FetchProfile.Item.SIZE)
                    add("List-Unsubscribe")
                    add("Precedence")
                    add("References")
                    add("In-Reply-To")
                })
            }

            val out = ArrayList<Message>()
            // Known messages are only reported when their flags changed
            byUid.forEach { (uid, m) ->
                val old = baseline[uid] ?: return@forEach
                val unreadNow = !m.isSet(Flags.Flag.SEEN)
                val flaggedNow = m.isSet(Flags.Flag.FLAGGED)
                val answeredNow = m.isSet(Flags.Flag.ANSWERED)
                if (old.unread == unreadNow && old.flagged == flaggedNow && old.answered == answeredNow) return@forEach
                out.add(old.copy(unread = unreadNow, flagged = flaggedNow, answered = answeredNow))
            }
            newOnes.forEach { m ->
                runCatching { out.add(header(a, path, f.getUID(m), m as MimeMessage)) }
            }

            // Unlike syncFolderStore, previews go to the 40 newest messages by date rather than by
            // UID.
            out.filter { !baseline.containsKey(it.uid) && it.preview.isEmpty() }
                .sortedByDescending { it.date }
                .take(40)
                .forEach { hm ->
                    val m = byUid[hm.uid] ?: return@forEach
                    runCatching {
                        val p = preview(m)
                        if (p.isNotEmpty()) {
                            out[out.indexOf(hm)] = hm.copy(preview = p)
                        }
                    }
                }

            // Known UIDs inside the fetched window that the server no longer has
            val removed = baseline.keys.filter {
                // Cached UIDs below the window are kept; only those inside it and missing from the
                // server are reported.
                it >= (byUid.keys.minOrNull() ?: Long.MAX_VALUE) && !byUid.containsKey(it)
            }.toSet()
            return SyncResult(out, removed, validity, unread, total, newOnes.map { f.getUID(it) }.toSet())
        } finally {
            runCatching { f.close(false) }
        }
    }

    /** Reads the raw source of a message, capped at 512 KiB. */
    private fun loadSource(msg: Message, st: IMAPStore): String {
        val f = st.getFolder(msg.folder) as IMAPFolder
        f.open(javax.mail.Folder.READ_ONLY)
        try {
            val m = f.getMessageByUID(msg.uid)
                ?: throw MailException("This message was moved or deleted on the server.")
            // The first 512 KiB (524,288 bytes) are decoded with the platform default charset,
            // since no charset is passed.
            return java.io.ByteArrayOutputStream().also { m.writeTo(it) }
                .let { it.toByteArray().let { b -> String(b, 0, minOf(b.size, 512 * 1024)) } }
        } finally { runCatching { f.close(false) } }
    }

    private fun saveRawTo(msg: Message, out: File, st: IMAPStore): File {
        // Opens read-only and writes the raw source through a buffered stream to out.
        val f = st.getFolder(msg.folder) as IMAPFolder; f.open(javax.mail.Folder.READ_ONLY)
        try {
            val m = f.getMessageByUID(msg.uid) ?: throw MailException("This message was moved or deleted on the server.")
            out.parentFile?.mkdirs(); out.outputStream().buffered().use { m.writeTo(it) }
            return out
        } finally { runCatching { f.close(false) } }
    }

    /** Server-side search of sender, subject and body; keeps the last 100 hits. */
    private fun searchFolder(path: String, q: String, account: Account, st: IMAPStore): List<Message> {
        val f = st.getFolder(path) as IMAPFolder; f.open(javax.mail.Folder.READ_ONLY)
        try {
            // Match the query against sender, subject or body.
            val term = OrTerm(
                arrayOf<SearchTerm>(
                    FromStringTerm(q),
                    SubjectTerm(q),
                    BodyTerm(q)
                )
            )
            // The last 100 hits by sequence number get one batched fetch of UID, flags, envelope,
            // content info, size and the bulk headers.
            return f.search(term).toList().takeLast(100).toTypedArray().let { msgs ->
                val fp = FetchProfile()
                fp.add(UIDFolder.FetchProfileItem.UID); fp.add(FetchProfile.Item.FLAGS)
                fp.add(FetchProfile.Item.ENVELOPE); fp.add(FetchProfile.Item.CONTENT_INFO)
                fp.add(FetchProfile.Item.SIZE); fp.add("List-Unsubscribe"); fp.add("Precedence")
                f.fetch(msgs, fp)
                msgs.mapNotNull { m -> runCatching { header(account, path, f.getUID(m), m as MimeMessage) }.getOrNull() }
            }
        } finally { runCatching { f.close(false) } }
    }

    /**
     * Old copies are matched by the server's header search on the raw replaceId and removed before
     * the new copy is appended. Failures in that removal are ignored, and close(true) expunges
     * again.
     */
    private fun saveDraftToStore(path: String, replaceId: String?, client: MailClient, mime: MimeMessage, st: IMAPStore) {
        val f = st.getFolder(path) as IMAPFolder; f.open(javax.mail.Folder.READ_WRITE)
        try {
            if (replaceId?.isNotBlank() == true) {
                runCatching {
                    // The raw id is matched without normalization or an exact re-check.
                    val hit = f.search(HeaderTerm("Message-ID", replaceId))
                    hit.forEach { it.setFlag(Flags.Flag.DELETED, true) }
                    f.expunge()
                }
            }
            // The new copy is marked \Draft before it is appended.
            mime.setFlag(Flags.Flag.DRAFT, true)
            f.appendMessages(arrayOf(mime))
        } finally { runCatching { f.close(true) } }
    }

    /**
     * Deletes every message whose Message-ID header the server matches, then expunges the whole
     * folder.
     */
    private fun deleteDraftFromStore(path: String, messageId: String, client: MailClient, st: IMAPStore) {
        val f = st.getFolder(path) as IMAPFolder; f.open(javax.mail.Folder.READ_WRITE)
        try {
            val hit = f.search(HeaderTerm("Message-ID", messageId))
            if (hit.isNotEmpty()) { hit.forEach { it.setFlag(Flags.Flag.DELETED, true) }; f.expunge() }
        } finally { runCatching { f.close(true) } }
    }

    /** Recipients of the given type as display strings, "Name <address>" when a name is set. */
    private fun recipientAddresses(m: javax.mail.Message, t: javax.mail.Message.RecipientType): List<String> =
        runCatching {
            // Formats recipients as "Name <address>" when the name is not blank.
            // Non-InternetAddress entries are dropped, and any failure gives an empty list.
            m.getRecipients(t)?.mapNotNull { r ->
                (r as? InternetAddress)?.let { ia ->
                    ia.address?.let { addr ->
                        val pn = ia.personal?.takeIf { it.isNotBlank() }
                        if (pn != null) "$pn <$addr>" else addr
                    }
                }
            }.orEmpty()
        }.getOrDefault(emptyList())

    // Recursively flatten multiparts and nested messages; the first non-attachment text/html
    // and text/plain parts become the bodies, everything else is listed as an attachment.
    private fun walkPart(html: Ref.ObjectRef<String?>, text: Ref.ObjectRef<String?>,
                         atts: ArrayList<AttachmentInfo>, p: Part, id: String) {
        // Ids follow the same scheme as the other walkers: "0" for the root and 1-based child
        // indexes appended with '.'.
        val disp = p.disposition
        when {
            p.isMimeType("multipart/*") -> {
                val mp = p.content as Multipart
                for (i in 0 until mp.count) walkPart(html, text, atts, mp.getBodyPart(i), "$id.${i + 1}")
            }
            p.isMimeType("message/rfc822") && !"attachment".equals(disp, true) ->
                walkPart(html, text, atts, (p.content as Part), "$id.1")
            // Only the first non-attachment HTML part, and the first unnamed non-attachment plain
            // part, become bodies.
            p.isMimeType("text/html") && !"attachment".equals(disp, true) && html.element == null ->
                html.element = p.content as? String
            p.isMimeType("text/plain") && !"attachment".equals(disp, true) && text.element == null && p.fileName == null ->
                text.element = p.content as? String
            else -> atts.add(
                AttachmentInfo(
                    name = decode(p.fileName ?: "attachment"),
                    size = p.size.toLong().coerceAtLeast(0),
                    mime = p.contentType.substringBefore(';').trim().lowercase(),
                    part = id,
                )
            )
        }
    }

    /**
     * Rebuilds an editable draft: recipients, subject, bodies, attachment list and the Message-ID
     * without brackets. For example, "<id@host>" is returned as "id@host".
     */
    private fun remoteDraftFromStore(msg: Message, client: MailClient, st: IMAPStore): RemoteDraft {
        val folder = st.getFolder(msg.folder) as IMAPFolder
        folder.open(javax.mail.Folder.READ_ONLY)
        try {
            val m = folder.getMessageByUID(msg.uid)
                ?: throw MailException("This draft was moved or deleted on the server.")
            val html = Ref.ObjectRef<String?>()
            val text = Ref.ObjectRef<String?>()
            val atts = ArrayList<AttachmentInfo>()
            walkPart(html, text, atts, m, "0")
            return RemoteDraft(
                recipientAddresses(m, javax.mail.Message.RecipientType.TO),
                recipientAddresses(m, javax.mail.Message.RecipientType.CC),
                recipientAddresses(m, javax.mail.Message.RecipientType.BCC),
                m.subject ?: "",
                text.element ?: "",
                html.element,
                atts,
                runCatching { m.getHeader("Message-ID")?.firstOrNull()?.trim()?.trim('<', '>') }.getOrNull(),
            )
        } finally {
            runCatching { folder.close(false) }
        }
    }

    /** Sets the "$Junk" or "$NotJunk" keyword on messages and clears the opposite one. Best-effort —
     *  a server without IMAP keywords (PERMANENTFLAGS lacks USER) just no-ops. */
    private fun markJunkInStore(folderPath: String, uids: List<Long>, junk: Boolean, client: MailClient, st: IMAPStore) {
        val folder = st.getFolder(folderPath) as IMAPFolder
        folder.open(javax.mail.Folder.READ_WRITE)
        try {
            val msgs = folder.getMessagesByUID(uids.toLongArray()).filterNotNull().toTypedArray()
            // permanentFlags containing USER means the folder accepts custom keywords. Without it,
            // or with no matching UIDs, nothing is changed.
            if (msgs.isEmpty() || !folder.permanentFlags.contains(Flags.Flag.USER)) return
            folder.setFlags(msgs, Flags(if (junk) "\$Junk" else "\$NotJunk"), true)
            // Clearing the opposite keyword may fail without undoing the one just set.
            runCatching { folder.setFlags(msgs, Flags(if (junk) "\$NotJunk" else "\$Junk"), false) }
        } finally { runCatching { folder.close(false) } }
    }

    private fun idle(client: MailClient, account: Account, st: javax.mail.Store) {
        // Records the store under the account id so stopIdle can find and close it.
        client.idleStores[account.id] = st
    }

    // A draft as read back from the server.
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

    /**
     * upserts holds the new messages plus cached ones whose flags changed. removedUids are cached
     * UIDs gone from the fetched window, or all cached UIDs for an empty folder. unread and total
     * cover the whole folder. newUids are the window's UIDs not in the baseline.
     */
    data class SyncResult(
        val upserts: List<Message>,
        val removedUids: Set<Long>,
        val uidValidity: Long,
        val unread: Int,
        val total: Int,
        val newUids: Set<Long>,
    )

    /**
     * Reads a draft back through remoteDraftWalk. A missing UID gives a MailException saying the
     * draft was moved or deleted.
     */
    private fun loadRemoteDraft(msg: Message, st: IMAPStore): RemoteDraft {
        val folder = st.getFolder(msg.folder) as IMAPFolder
        folder.open(javax.mail.Folder.READ_ONLY)
        try {
            val m = folder.getMessageByUID(msg.uid) ?: throw MailException("This draft was moved or deleted on the server.")
            val htmlBody = Ref.ObjectRef<String?>()
            val textBody = Ref.ObjectRef<String?>()
            val attachments = ArrayList<AttachmentInfo>()
            // The walk starts at the message itself with part id "0".
            remoteDraftWalk(m, "0", htmlBody, textBody, attachments)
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
        // Opens read-write and resolves the UIDs in one batch; missing ones are dropped.
        val folder = st.getFolder(path) as IMAPFolder
        folder.open(javax.mail.Folder.READ_WRITE)
        try {
            val mss = folder.getMessagesByUID(uids.toLongArray()).filterNotNull().toTypedArray()
            // With no matching messages the folder is closed at once through finally.
            if (mss.isEmpty()) return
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

    private fun registerIdle(account: Account, st: Store) {
        // Stores the IDLE connection so stopIdle can later remove and close it.
        idleStores[account.id] = st
    }

    /**
     * Endpoint checks for OAuth: both the IMAP and SMTP config must be on a fixed host list with
     * the port and security mode given for that host, and both hosts must belong to the same
     * provider. An unknown or null provider is always refused.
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

/**
 * Hidden from listFolders and used by the settings save, load and delete helpers.
 */
const val SETTINGS_FOLDER = "Lorlaro"

/**
 * Normalizes a Message-ID to a key: trims, then removes one surrounding pair of angle brackets.
 * For example, " <a1@h> " gives "a1@h". Empty values, or values containing whitespace, control
 * characters or stray angle brackets, give null, and a null key makes the draft helpers match
 * nothing.
 */
fun draftMessageIdKey(value: String?): String? = value
    ?.trim()
    ?.removeSurrounding("<", ">")
    ?.takeIf { it.isNotEmpty() && it.none { c -> c.isWhitespace() || c.isISOControl() || c == '<' || c == '>' } }
/**
 * Subject line given to each settings copy.
 */
const val SETTINGS_SUBJECT = "Lorlaro settings (encrypted)"
/**
 * Marker header whose value "1" identifies settings copies in searches.
 */
const val SETTINGS_HEADER = "X-Lorlaro-Settings"

/** Build a user-facing message from any failure in the mail pipeline. */
fun friendly(t: Throwable): String {
    // Check both the outer exception and its innermost cause.
    // With no cause, root is t itself.
    // The innermost cause usually carries the socket or TLS error. Text checks search both the top
    // and root messages.
    val root = generateSequence(t) { it.cause }.last()
    // Joins the top and root messages so text checks see both. When t has no cause, its message
    // appears twice, which does not change any match.
    val msg = (t.message.orEmpty() + " " + root.message.orEmpty())
    return when {
        // Cancellation is checked first so an interrupted sync never reads as a server error.
        // Order matters: cancellations and MailException keep their own text before any substring
        // matching below.
        t is CancellationException -> "Sync was interrupted. Pull down to refresh."
        // MailException texts are already written for the user and are returned unchanged.
        t is MailException -> t.message ?: "Something went wrong"
        // Text matches catch auth failures wrapped in other exception types. 535 is the SMTP reply
        // for rejected credentials.
        // These are plain substring matches, so any message containing "535" is treated as a
        // rejected sign-in.
        t is AuthenticationFailedException || msg.contains("AUTHENTICATIONFAILED", true) ||
            msg.contains("Invalid credentials", true) || msg.contains("authentication failed", true) ||
            msg.contains("535") ->
            "The server rejected the username or password. Many providers need an app password instead of your normal password."
        // Network failures are classified by the root cause, which is where the socket or TLS
        // error sits.
        root is UnknownHostException ->
            "Couldn't find the server \"${root.message}\". Check the server name and your connection."
        // A read or connect timeout at the socket level gives the timeout text.
        root is SocketTimeoutException ->
            "The server took too long to respond. Check the port and security settings."
        // A refused or failed connection gives the connect text.
        root is ConnectException ->
            "Couldn't connect to the server. Check the port and security settings."
        // TLS and certificate failures name the exception class so the user can tell them apart.
        root is SSLException || root is CertificateException ->
            "Secure connection failed (${root.javaClass.simpleName}). Check the security setting."
        else -> (root.message ?: t.message ?: root.javaClass.simpleName).take(200)
    }
}

/** [friendly] as data code calls it, on the failure itself. */
@JvmName("friendlyOf")
fun Throwable.friendly(): String = friendly(this)

/**
 * A non-positive limit means the server gave no size, so no figure is quoted.
 * A limit of zero or less means no known limit, so the text gives no numbers.
 */
internal fun tooBig(size: Long, limit: Long) = if (limit > 0) {
    "This message is ${humanSize(size)} once encoded, and your outgoing server accepts up to ${humanSize(limit)}. Remove some attachments, make photos smaller, or share large files with a link."
} else {
    "Your outgoing server says this message is too large. Remove some attachments, make photos smaller, or share large files with a link."
}

/**
 * Lists server configs worth trying: the primary first, then the alternates in order.
 */
fun verificationCandidates(
    primary: ServerConfig,
    alternatives: List<ServerConfig>,
    allowPlaintext: Boolean = alternatives.isEmpty()
): List<ServerConfig> {
    // The primary always comes first, so the first candidate is the primary whenever it passes the
    // filters.
    return (listOf(primary) + alternatives)
        .filterNot {
            // Plaintext configs are dropped unless plaintext is allowed, there are no alternates,
            // and the config is the primary. For example, a NONE primary with one alternate is
            // dropped even when allowPlaintext is true.
            it.security == Security.NONE &&
                (!allowPlaintext || alternatives.isNotEmpty() || it != primary)
        }
        .filter { it.host.isNotBlank() && it.port in 1..65535 }
        .map { if (it.username.isBlank()) it.copy(username = primary.username) else it }
        .distinct()
}

/**
 * Builds the IMAP store for a session. Password accounts get the session's ordinary store for the
 * chosen protocol. OAuth accounts get a subclass whose protocol refuses the LOGIN command, so
 * authentication can only go through SASL.
 */
internal fun newImapStore(session: Session, server: ServerConfig, oauth: Boolean): IMAPStore {
    val ssl = server.security == Security.SSL
    val protocol = if (ssl) "imaps" else "imap"
    if (!oauth) return session.getStore(protocol) as IMAPStore
    // The SSL flag and protocol name passed here must match the property prefix chosen in
    // imapProps.
    return object : IMAPStore(session, null, protocol, ssl) {
        override fun newIMAPProtocol(host: String, port: Int): IMAPProtocol {
            // Each connection gets a protocol built from the session properties, with debug
            // logging through a MailLogger.
            return object : IMAPProtocol(protocol, host, port, session.getProperties(), ssl, MailLogger(IMAPStore::class.java, "DEBUG IMAP", session)) {
                /**
                 * Any fallback to plain LOGIN fails with a ProtocolException instead of sending
                 * the token as a password.
                 */
                override fun login(u: String, p: String) {
                    // Password login is refused for OAuth accounts.
                    throw ProtocolException("OAuth requires XOAUTH2; password login is disabled.")
                }
            }
        }
    }
}

/** Very small HTML → text conversion. */
/** Best-effort HTML → text. Not a sanitizer. */
fun htmlToText(html: String): String {
    // Flattens HTML to text in regex passes: drop script, style and head, turn line breaks and
    // block ends into newlines, strip tags, decode entities, then tidy whitespace.
    var s = html
    // Script, style and head bodies go before tags are stripped, or their contents would remain as
    // text.
    // \1 matches the same closing tag, and (?s) lets the body span lines.
    s = s.replace(Regex("""(?is)<(script|style|head)[^>]*>.*?</\1>"""), "")
    // Each <br> becomes a newline, in any of the forms <br>, <br/> or <br />.
    s = s.replace(Regex("""(?i)<br\s*/?>"""), "\n")
    // Closing paragraph, div, row, list item and heading tags each end a line.
    s = s.replace(Regex("""(?i)</(p|div|tr|li|h[1-6])>"""), "\n")
    // Every remaining tag is removed, with its attributes.
    s = s.replace(Regex("""<[^>]+>"""), "")
    // A few named entities are decoded first; decimal numeric references are handled next.
    s = s.replace("&nbsp;", " ").replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
        .replace("&quot;", "\"").replace("&#39;", "'")
    // For example, &#65; becomes "A". Values that overflow Int or aren't valid code points are
    // dropped.
    s = s.replace(Regex("""&#(\d+);""")) { m ->
        m.groupValues[1].toIntOrNull()?.takeIf { Character.isValidCodePoint(it) }
            ?.let { Character.toChars(it).concatToString() } ?: ""
    }
    // Any other lowercase named entity becomes a space.
    s = s.replace(Regex("""&[a-z]+;"""), " ")
    // Each line is trimmed, so indentation from the markup disappears.
    s = s.lines().joinToString("\n") { it.trim() }
    // Runs of three or more newlines shrink to one blank line. For example, "a\n\n\n\nb" becomes
    // "a\n\nb".
    s = s.replace(Regex("\n{3,}"), "\n\n")
    return s.trim()
}
