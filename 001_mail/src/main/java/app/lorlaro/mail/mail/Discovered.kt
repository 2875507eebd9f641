package app.lorlaro.mail.mail

import app.lorlaro.mail.data.ServerConfig

/**
 * After tlsOnly, the alternatives never repeat the primary and contain no Security.NONE entries.
 */
data class Discovered(
    val imap: ServerConfig,
    val smtp: ServerConfig,
    val provider: String?,
    val source: String,
    /** IMAP username that goes with the primary [imap] server. */
    val altImapUser: String? = null,
    /** Alternative servers, in preference order. */
    val altImap: List<ServerConfig> = emptyList(),
    val altSmtp: List<ServerConfig> = emptyList(),
)
