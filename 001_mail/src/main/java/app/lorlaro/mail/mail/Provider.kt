package app.lorlaro.mail.mail

import app.lorlaro.mail.data.Security

/** A mail provider preset: the domains it covers, optional IMAP/SMTP host, port and security,
 *  and how its sign-in form behaves.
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
    /** Label for the secret field ("Password", "App password", …). */
    val passwordLabel: String = "Password",
    /** If true, the user typed a full address but only the local-part is the mail login name. */
    val localPartUser: Boolean = false,
    val oauthOnly: Boolean = false,
    /** If set, the user signs in through [OAuthFlow] instead of a password. */
    val oauthProvider: String? = null,
    /** Whether server settings are discovered for this provider. */
    val discover: Boolean = false,
    /** The provider is shown as "coming soon". */
    /** Listed but not yet enabled. */
    val comingSoon: Boolean = false,
    /** The preset is marked as checked against the provider; nothing reads this yet. */
    val verified: Boolean = false,
)
