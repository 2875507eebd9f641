package app.lorlaro.mail.mail

import app.lorlaro.mail.data.ServerConfig

/**
 * Pairs the incoming and outgoing server settings for one account.
 */
/** What a successful verification produced. */
data class Verified(val imap: ServerConfig, val smtp: ServerConfig)
