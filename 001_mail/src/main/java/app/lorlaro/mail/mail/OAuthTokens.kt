package app.lorlaro.mail.mail

import org.json.JSONObject

/** The tokens we hold per OAuth account. [access] is short-lived; [refresh] is the long-lived key we
 *  store. [expiresAt] is epoch-ms. */
data class OAuthTokens(
    val access: String,
    val refresh: String?,
    val expiresAt: Long,
    val email: String?,
) {
    /**
     * The token is treated as expired 120_000 ms (2 minutes) early, so it is not handed out just
     * before it lapses. An empty access token is never usable.
     */
    val usable: Boolean get() = access.isNotEmpty() && System.currentTimeMillis() < expiresAt - 120_000

    /**
     * A null refresh or email is written as absent, and parse reads it back as null.
     */
    fun json(): String = JSONObject()
        .put("access", access).put("refresh", refresh)
        .put("expires", expiresAt).put("email", email).toString()

    companion object {
        fun parse(s: String?): OAuthTokens? {
            // Null, empty or malformed JSON all yield null. A missing "expires" reads as 0, which
            // forces a refresh.
            // Null, empty or malformed JSON all yield null, which callers treat as signed out.
            if (s.isNullOrEmpty()) return null
            return try {
                val o = JSONObject(s)
                OAuthTokens(
                    access = o.optString("access"),
                    refresh = o.optString("refresh").takeIf { it.isNotBlank() },
                    expiresAt = o.optLong("expires"),
                    email = o.optString("email").takeIf { it.isNotBlank() },
                )
            } catch (_: Throwable) { null }
        }
    }
}
