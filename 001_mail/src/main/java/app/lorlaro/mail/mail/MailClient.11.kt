package app.lorlaro.mail.mail

import app.lorlaro.mail.data.Security
import app.lorlaro.mail.data.ServerConfig
import app.lorlaro.mail.data.humanSize
import com.sun.mail.iap.ProtocolException
import com.sun.mail.imap.IMAPStore
import com.sun.mail.imap.protocol.IMAPProtocol
import com.sun.mail.util.MailLogger
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertificateException
import java.util.concurrent.CancellationException
import javax.mail.AuthenticationFailedException
import javax.mail.Session
import javax.net.ssl.SSLException

const val SETTINGS_FOLDER = "Lorlaro"

/**
 * Normalizes a Message-ID into a key: " <a@b> " becomes "a@b". Null when empty or when it holds
 * whitespace, control characters or angle brackets.
 */
fun draftMessageIdKey(value: String?): String? = value
    ?.trim()
    ?.removeSurrounding("<", ">")
    ?.takeIf { it.isNotEmpty() && it.none { c -> c.isWhitespace() || c.isISOControl() || c == '<' || c == '>' } }
const val SETTINGS_SUBJECT = "Lorlaro settings (encrypted)"
const val SETTINGS_HEADER = "X-Lorlaro-Settings"

/** Build a user-facing message from any failure in the mail pipeline. */
fun friendly(t: Throwable): String {
    // The innermost cause usually carries the socket or TLS error. Text checks search both the top
    // and root messages.
    val root = generateSequence(t) { it.cause }.last()
    val msg = (t.message.orEmpty() + " " + root.message.orEmpty())
    return when {
        // Cancellation is checked first so an interrupted sync never reads as a server error.
        t is CancellationException -> "Sync was interrupted. Pull down to refresh."
        t is MailException -> t.message ?: "Something went wrong"
        // Text matches catch auth failures wrapped in other exception types. 535 is the SMTP reply
        // for rejected credentials.
        t is AuthenticationFailedException || msg.contains("AUTHENTICATIONFAILED", true) ||
            msg.contains("Invalid credentials", true) || msg.contains("authentication failed", true) ||
            msg.contains("535") ->
            "The server rejected the username or password. Many providers need an app password instead of your normal password."
        root is UnknownHostException ->
            "Couldn't find the server \"${root.message}\". Check the server name and your connection."
        root is SocketTimeoutException ->
            "The server took too long to respond. Check the port and security settings."
        root is ConnectException ->
            "Couldn't connect to the server. Check the port and security settings."
        root is SSLException || root is CertificateException ->
            "Secure connection failed (${root.javaClass.simpleName}). Check the security setting."
        else -> (root.message ?: t.message ?: root.javaClass.simpleName).take(200)
    }
}

/**
 * A non-positive limit means the server gave no size, so no figure is quoted.
 */
private fun tooBig(size: Long, limit: Long) = if (limit > 0) {
    "This message is ${humanSize(size)} once encoded, and your outgoing server accepts up to ${humanSize(limit)}. Remove some attachments, make photos smaller, or share large files with a link."
} else {
    "Your outgoing server says this message is too large. Remove some attachments, make photos smaller, or share large files with a link."
}

fun verificationCandidates(
    primary: ServerConfig,
    alternatives: List<ServerConfig>,
    allowPlaintext: Boolean = alternatives.isEmpty()
): List<ServerConfig> {
    // Blank usernames take the primary's before distinct runs, so such duplicates collapse.
    return (listOf(primary) + alternatives)
        .filterNot {
            // A plaintext config is kept only if it is the primary, there are no alternatives, and
            // allowPlaintext is set.
            it.security == Security.NONE &&
                (!allowPlaintext || alternatives.isNotEmpty() || it != primary)
        }
        .filter { it.host.isNotBlank() && it.port in 1..65535 }
        .map { if (it.username.isBlank()) it.copy(username = primary.username) else it }
        .distinct()
}

private fun newImapStore(session: Session, server: ServerConfig, oauth: Boolean): IMAPStore {
    val ssl = server.security == Security.SSL
    val protocol = if (ssl) "imaps" else "imap"
    // OAuth stores refuse password LOGIN, so no password is sent on that connection.
    if (!oauth) return session.getStore(protocol) as IMAPStore
    return object : IMAPStore(session, null, protocol, ssl) {
        override fun newIMAPProtocol(host: String, port: Int): IMAPProtocol {
            return object : IMAPProtocol(protocol, host, port, session.getProperties(), ssl, MailLogger(IMAPStore::class.java, "DEBUG IMAP", session)) {
                override fun login(u: String, p: String) {
                    // Password login is refused for OAuth accounts.
                    throw ProtocolException("OAuth requires XOAUTH2; password login is disabled.")
                }
            }
        }
    }
}

/** Very small HTML → text conversion. */
fun htmlToText(html: String): String {
    var s = html
    // Script, style and head bodies go before tags are stripped, or their contents would remain as
    // text.
    s = s.replace(Regex("""(?is)<(script|style|head)[^>]*>.*?</\1>"""), "")
    // Breaks become newlines before the generic tag strip erases them.
    s = s.replace(Regex("""(?i)<br\s*/?>"""), "\n")
    s = s.replace(Regex("""(?i)</(p|div|tr|li|h[1-6])>"""), "\n")
    s = s.replace(Regex("""<[^>]+>"""), "")
    s = s.replace("&nbsp;", " ").replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
        .replace("&quot;", "\"").replace("&#39;", "'")
    s = s.replace(Regex("""&#(\d+);""")) { m -> m.groupValues[1].toIntOrNull()?.let { String(Character.toChars(it)) } ?: "" }
    s = s.replace(Regex("""&[a-z]+;"""), " ")
    s = s.lines().joinToString("\n") { it.trim() }
    // Runs of blank lines shrink to one.
    s = s.replace(Regex("\n{3,}"), "\n\n")
    return s.trim()
}
