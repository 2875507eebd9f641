package app.lorlaro.mail.mail

import org.json.JSONObject

/** OAuth tokens for one account. [expiresAt] is epoch-millis. */
data class OAuthTokens(
    val access: String,
    val refresh: String?,
    val expiresAt: Long,
    val email: String?,
) {
    /** Is there an access token that won't expire within the next two minutes? */
    val usable: Boolean get() = access.isNotEmpty() && System.currentTimeMillis() < expiresAt - 120_000

    /**
     * A null refresh or email is written as absent, and parse reads it back as null.
     */
    fun json(): String = JSONObject()
        .put("access", access).put("refresh", refresh)
        .put("expires", expiresAt).put("email", email)
        .toString()

    companion object {
        fun parse(s: String?): OAuthTokens? {
            // Null, empty or malformed JSON all yield null, which callers treat as signed out.
            if (s.isNullOrEmpty()) return null
            return runCatching {
                JSONObject(s).run {
                    // Missing fields become empty access and zero expiry, so such tokens are never
                    // usable and force a refresh.
                    OAuthTokens(
                        access = optString("access"),
                        refresh = optString("refresh").ifBlank { null },
                        expiresAt = optLong("expires"),
                        email = optString("email").ifBlank { null },
                    )
                }
            }.getOrNull()
        }
    }
}
