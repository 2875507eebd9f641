package app.lorlaro.mail.mail

import app.lorlaro.mail.data.ServerConfig

/**
 * The chosen IMAP and SMTP servers, plus ranked alternatives to try if they fail.
 */
data class Discovered(
    val imap: ServerConfig,
    val smtp: ServerConfig,
    val provider: String?,
    val source: String,                 // how we found it
    val altImapUser: String? = null,    // alternative IMAP login, if any
    val altImap: List<ServerConfig> = emptyList(),
    val altSmtp: List<ServerConfig> = emptyList(),
)
