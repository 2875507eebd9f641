package app.lorlaro.mail.mail

import app.lorlaro.mail.data.Security

/**
 * Only oauthOnly, oauthProvider and comingSoon change sign-in; imap or smtp left null means that
 * server has no fixed setting here.
 */
data class Provider(
    val id: String,
    val label: String,
    /** Email domains this provider covers. */
    val domains: Set<String>,
    /** Server host, port and security. */
    val imap: Triple<String, Int, Security>?,
    val smtp: Triple<String, Int, Security>?,
    val help: String,
    val passwordLabel: String = "Password",
    val localPartUser: Boolean = false,
    val oauthOnly: Boolean = false,
    /** If set, the user signs in through [OAuthFlow] instead of a password. */
    val oauthProvider: String? = null,
    val discover: Boolean = false,
    /** Listed but not yet enabled. */
    val comingSoon: Boolean = false,
)
