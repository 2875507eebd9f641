package app.lorlaro.mail.mail

import app.lorlaro.mail.data.Security
import app.lorlaro.mail.data.ServerConfig

import java.net.IDN

/**
 * Drop non-TLS paths so the result never contains plaintext connections.
 */
fun Discovered.tlsOnly(): Discovered? {
    fun List<ServerConfig>.tlsCandidates(primary: ServerConfig): List<ServerConfig> =
        buildList {
            // Primary goes first so it stays preferred; distinct keeps first occurrences,
            // preserving order.
            add(primary)
            addAll(this@tlsCandidates)
        }.filter {
            // Port 0 or anything above 65535 cannot be dialled, so such entries are dropped.
            it.security != Security.NONE && it.port in 1..65535
        }.map {
            // IDNs normalized to ACE (xn--) form.
            val host = dnsHost(it.host) ?: return@map null
            it.copy(host = host)
        }.filterNotNull().distinct()

    val incoming = altImap.tlsCandidates(imap)
    val outgoing = altSmtp.tlsCandidates(smtp)
    val primaryIncoming = incoming.firstOrNull() ?: return null
    val primaryOutgoing = outgoing.firstOrNull() ?: return null
    // altImapUser belongs to the original primary, so it is kept only if that server survived
    // filtering and was compared after host normalization.
    val primaryIncomingHost = dnsHost(imap.host) ?: ""

    return copy(
        imap = primaryIncoming,
        smtp = primaryOutgoing,
        altImapUser = altImapUser.takeIf { primaryIncoming == imap.copy(host = primaryIncomingHost) },
        altImap = incoming.drop(1),
        altSmtp = outgoing.drop(1),
    )
}

/**
 * Normalize a hostname to lowercase ACE form; null if it is not a valid DNS name
 * (empty, longer than 253 characters or with an empty label).
 */
internal fun dnsHost(raw: String): String? {
    val host = runCatching { IDN.toASCII(raw.trimEnd('.'), IDN.USE_STD3_ASCII_RULES) }
        .getOrNull()?.lowercase()
    // "Example.COM." becomes "example.com"; "a..b" is rejected for its empty label.
    return host?.takeIf { it.length in 1..253 && it.split('.').all(String::isNotEmpty) }
}
