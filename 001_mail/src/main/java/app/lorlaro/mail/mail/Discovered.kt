package app.lorlaro.mail.mail

import app.lorlaro.mail.data.ServerConfig

/**
 * The chosen IMAP and SMTP servers, plus ranked alternatives to try if they fail.
 * After tlsOnly, the alternatives never repeat the primary and contain no Security.NONE entries.
 */
data class Discovered(
    val imap: ServerConfig,
    val smtp: ServerConfig,
    val provider: String?,
    val source: String,                 // how we found it
    /** IMAP username that goes with the primary [imap] server. */
    val altImapUser: String? = null,    // alternative IMAP login, if any
    /** Alternative servers, in preference order. */
    val altImap: List<ServerConfig> = emptyList(),
    val altSmtp: List<ServerConfig> = emptyList(),
)
