package app.lorlaro.mail.data

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
data class Account(
    val id: String,
    val email: String,
    val displayName: String,
    val name: String,             // short label
    val colorArgb: Int,
    val imap: ServerConfig,
    val smtp: ServerConfig,
    val provider: String? = null, // preset id, shown as the type label
    val auth: AuthKind = AuthKind.Password,
    val oauthProvider: String? = null,  // "google"/"microsoft" when auth==OAuth
    val includeInAll: Boolean = true,
    val notify: Boolean = true,
    val saveSent: Boolean = true,
    val sigNew: String? = null,   // per-account signature overrides
    val sigReply: String? = null,
    val lastSync: Long = 0,
    val syncError: String? = null,     // persistent sync error message (null if ok)
    // Send-as addresses besides [email].
    val aliases: List<Identity> = emptyList(),
    // Outbound size cap from the server. 0 = unknown.
    val maxSend: Long = 0,
    val notMine: List<String> = emptyList(),
) {
    /**
     * colorArgb holds a packed ARGB int, which is passed straight to Color.
     */
    val color: Color get() = Color(colorArgb)
    val short: String get() = name

    /** All send identities: the main address plus aliases with a different address. */
    // Primary identity first, then aliases that don't repeat the primary address.
    val identities: List<Identity>
        get() = listOf(Identity(displayName, email)) + aliases.filterNot { it.email.equals(email, ignoreCase = true) }

    val typeLabel: String get() = provider ?: "IMAP"

    val isOAuth: Boolean get() = auth == AuthKind.OAuth
    /**
     * Any provider other than google or microsoft, including null, shows as plain OAuth.
     * Any value other than "google" or "microsoft", including null, falls back to the generic
     * "OAuth" label.
     */
    val oauthLabel: String get() = when (oauthProvider) {
        "google" -> "Google"
        "microsoft" -> "Microsoft"
        else -> "OAuth"
    }
    /** Human-facing auth label for grids/rows. */
    val authLabel: String get() = if (isOAuth) "$oauthLabel sign-in" else typeLabel

    /**
     * Detected only from the IMAP host.
     */
    val isIcloud: Boolean
        get() = imap.host.equals("imap.mail.me.com", ignoreCase = true)

    /**
     * Compares against the primary address and every alias, trimming the input and ignoring case.
     */
    fun owns(addr: String): Boolean = identities.any { it.email.equals(addr.trim(), ignoreCase = true) }

    // An alias's own signature wins; otherwise the account's signature is used.
    fun sigFor(from: String?, reply: Boolean): String? {
        // A null or unmatched sender falls back to the account signature; matching ignores case
        // and surrounding spaces.
        val idn = aliases.firstOrNull { from != null && it.email.equals(from.trim(), ignoreCase = true) }
        return if (reply) (idn?.sigReply ?: sigReply) else (idn?.sigNew ?: sigNew)
    }
}
