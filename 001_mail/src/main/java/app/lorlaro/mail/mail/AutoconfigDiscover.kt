package app.lorlaro.mail.mail

/**
 * Discover server settings for [email], then strip anything that is not TLS from every path
 * (primary and alternatives). Fails when no TLS path survives, rather than silently
 * downgrading the connection security.
 */
suspend fun Autoconfig.discover(email: String, providerId: String?): Result<Discovered> =
    discoverServers(email, providerId).mapCatching {
        // A null from tlsOnly means IMAP or SMTP had no TLS candidate; mapCatching turns the throw
        // into a failed Result.
        it.tlsOnly() ?: throw MailException(
            "Couldn't find secure IMAP and SMTP settings. Enter TLS server settings manually."
        )
    }
