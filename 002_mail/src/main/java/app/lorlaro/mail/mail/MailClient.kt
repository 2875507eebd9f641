package app.lorlaro.mail.mail

import app.lorlaro.mail.data.humanSize
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertificateException
import java.util.concurrent.CancellationException
import javax.mail.AuthenticationFailedException
import javax.net.ssl.SSLException

/**
 * Turns an exception into a message for the user, from the outer exception and its deepest cause.
 */
fun friendly(t: Throwable): String {
    // Check both the outer exception and its innermost cause.
    val chain = generateSequence(t) { it.cause }.toList()
    // With no cause, root is t itself.
    val root = chain.last()
    val msg = (t.message ?: "") + " " + (root.message ?: "")
    return when {
        // Order matters: cancellations and MailException keep their own text before any substring
        // matching below.
        t is CancellationException -> "Sync was interrupted. Pull down to refresh."
        t is MailException -> t.message ?: "Something went wrong"
        // These are plain substring matches, so any message containing "535" is treated as a
        // rejected sign-in.
        t is AuthenticationFailedException ||
            msg.contains("AUTHENTICATIONFAILED", true) ||
            msg.contains("Invalid credentials", true) ||
            msg.contains("authentication failed", true) ||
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
 * A limit of zero or less means no known limit, so the text gives no numbers.
 */
private fun tooBig(size: Long, limit: Long): String =
    if (limit > 0) "This message is ${humanSize(size)} once encoded, and your outgoing server " +
        "accepts up to ${humanSize(limit)}. Remove some attachments, make photos smaller, or share " +
        "large files with a link."
    else "Your outgoing server says this message is too large. Remove some attachments, make " +
        "photos smaller, or share large files with a link."

/** Best-effort HTML → text. Not a sanitizer. */
fun htmlToText(html: String): String {
    var t = html
    // \1 matches the same closing tag, and (?s) lets the body span lines.
    t = t.replace(Regex("(?is)<(script|style|head)[^>]*>.*?</\\1>"), "")
    // Breaks become newlines before all remaining tags are stripped.
    t = t.replace(Regex("(?i)<br\\s*/?>"), "\n")
    t = t.replace(Regex("(?i)</(p|div|tr|li|h[1-6])>"), "\n")
    t = t.replace(Regex("<[^>]+>"), "")
    t = t.replace("&nbsp;", " ").replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
        .replace("&quot;", "\"").replace("&#39;", "'")
    // For example, &#65; becomes "A". Values that overflow Int or aren't valid code points are
    // dropped.
    t = t.replace(Regex("&#(\\d+);")) { m ->
        m.groupValues[1].toIntOrNull()?.takeIf { Character.isValidCodePoint(it) }
            ?.let { Character.toChars(it).concatToString() } ?: ""
    }
    // Any other lowercase named entity becomes a space.
    t = t.replace(Regex("&[a-z]+;"), " ")
    // Trims every line and shrinks runs of three or more newlines to a single blank line.
    return t.lines().joinToString("\n") { it.trim() }.replace(Regex("\n{3,}"), "\n\n").trim()
}
