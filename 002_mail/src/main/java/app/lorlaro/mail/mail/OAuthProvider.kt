package app.lorlaro.mail.mail

/**
 * Which provider issued a sign-in. Carries the endpoints, scopes and extra authorize parameters
 * the sign-in flow needs.
 */
enum class OAuthProvider(
    val id: String,
    val label: String,
    val authUrl: String,
    val tokenUrl: String,
    val scope: String,
    /** Extra authorize-endpoint params. */
    val extraAuth: Map<String, String>,
) {
    Google(
        id = "google",
        label = "Google",
        authUrl = "https://accounts.google.com/o/oauth2/v2/auth",
        tokenUrl = "https://oauth2.googleapis.com/token",
        scope = "https://mail.google.com/ openid email",
        extraAuth = mapOf("access_type" to "offline", "prompt" to "consent"),
    ),
    Microsoft(
        id = "microsoft",
        label = "Microsoft",
        authUrl = "https://login.microsoftonline.com/common/oauth2/v2.0/authorize",
        tokenUrl = "https://login.microsoftonline.com/common/oauth2/v2.0/token",
        scope = "offline_access openid email profile " +
            "https://outlook.office.com/IMAP.AccessAsUser.All " +
            "https://outlook.office.com/SMTP.Send",
        // Show the account picker.
        extraAuth = mapOf("prompt" to "select_account"),
    ),
    ;

    companion object {
        /**
         * A null or unknown id returns null.
         */
        fun byId(id: String?): OAuthProvider? = entries.firstOrNull { it.id == id }

        /**
         * Infer the provider from a mail server host; null for any other host.
         */
        fun forHost(host: String): OAuthProvider? {
            // Lowercasing and dropping a trailing dot make "IMAP.Gmail.com." match the same as
            // "imap.gmail.com".
            val h = host.lowercase().trimEnd('.')
            return when {
                // Gmail hosts are matched exactly, while googlemail.com matches any subdomain.
                h == "imap.gmail.com" || h == "smtp.gmail.com" || h.endsWith(".googlemail.com") -> Google
                // The first check also accepts any host that merely ends with the text
                // "outlook.office365.com", dot or not; the other Microsoft checks require a dot or
                // hyphen boundary.
                h.endsWith("outlook.office365.com") || h.endsWith(".office365.com") ||
                    h == "outlook.office.com" || h.endsWith("-mail.outlook.com") -> Microsoft
                else -> null
            }
        }
    }
}
