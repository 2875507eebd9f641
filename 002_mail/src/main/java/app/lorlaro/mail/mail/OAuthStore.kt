package app.lorlaro.mail.mail

import app.lorlaro.mail.data.Account

/** Per-account OAuth tokens (kept in Secrets) + access-token refresh on demand, and the
 *  per-provider client id the user registered. */
/**
 * Per-provider OAuth client ids plus an account-id → [OAuthTokens] store in secrets, and an
 * access-token lookup that refreshes tokens that are no longer usable.
 */
class OAuthStore(private val prefs: Prefs, private val secrets: Secrets) {

    /**
     * Stored and read trimmed, so whitespace-only input counts as not configured.
     */
    fun clientId(p: OAuthProvider): String = (prefs.get("client_${p.id}") ?: "").trim()
    fun setClientId(p: OAuthProvider, value: String) { prefs.put("client_${p.id}", value.trim()) }
    fun configured(p: OAuthProvider): Boolean = clientId(p).isNotEmpty()

    fun tokens(accountId: String): OAuthTokens? = OAuthTokens.parse(secrets.get(key(accountId)))
    fun save(accountId: String, t: OAuthTokens) { secrets.put(key(accountId), t.json()) }
    fun signOut(accountId: String) { secrets.remove(key(accountId)) }
    private fun key(id: String) = "oauth_$id"

    /** An access token for [a] — refreshed if near expiry; on a failed refresh the stored one is
     *  returned. null = not linked / no access token. */
    /**
     * A usable access token for this account, or null if it has no OAuth tokens.
     * Refreshes via the refresh token when expired; on failure falls back to the stored access token.
     */
    suspend fun accessToken(a: Account): String? {
        val t = tokens(a.id) ?: return null
        if (t.usable) return t.access
        // An unknown provider id cannot be refreshed, so the stored access token is returned, or
        // null when it is empty.
        val p = OAuthProvider.byId(a.oauthProvider) ?: return t.access.ifEmpty { null }
        val cid = clientId(p)
        val rt = t.refresh
        // Without a client id or refresh token no refresh is possible, so a stale or empty access
        // token is returned as is, with empty mapped to null.
        if (cid.isEmpty() || rt.isNullOrEmpty()) return t.access.ifEmpty { null }
        // Any refresh failure falls back to the stored access token instead of throwing.
        return runCatching {
            val nt = OAuthFlow.refresh(p, cid, rt)
            // A refresh response may omit the refresh token or email, so the previous values are
            // kept; otherwise the next refresh would have no token to use.
            val merged = nt.copy(refresh = nt.refresh ?: rt, email = nt.email ?: t.email)
            save(a.id, merged)
            merged.access
        }.getOrElse { t.access.ifEmpty { null } }
    }
}
