package app.lorlaro.mail.mail

import app.lorlaro.mail.data.ServerConfig

/** What a successful verification produced. */
data class Verified(val imap: ServerConfig, val smtp: ServerConfig)
