package app.lorlaro.mail.mail

import app.lorlaro.mail.data.Security

/** A mail provider preset: the domains it covers, optional IMAP/SMTP host, port and security,
 *  and how its sign-in form behaves. */
data class Provider(
    val id: String,
    val label: String,
    val domains: Set<String>,
    val imap: Triple<String, Int, Security>?,
    val smtp: Triple<String, Int, Security>?,
    val help: String,
    /** Label for the secret field ("Password", "App password", …). */
    val passwordLabel: String = "Password",
    /** If true, the user typed a full address but only the local-part is the mail login name. */
    val localPartUser: Boolean = false,
    val oauthOnly: Boolean = false,
    val oauthProvider: String? = null,
    /** Whether server settings are discovered for this provider. */
    val discover: Boolean = false,
    /** The provider is shown as "coming soon". */
    val comingSoon: Boolean = false,
)
