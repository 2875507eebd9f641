package app.lorlaro.mail.mail

import app.lorlaro.mail.data.Account

/** Per-account OAuth tokens (kept in Secrets) + access-token refresh on demand, and the
 *  per-provider client id the user registered. */
class OAuthStore(private val prefs: Prefs, private val secrets: Secrets) {

    /**
     * Client ids are trimmed on read and write, so a whitespace-only value counts as not
     * configured.
     */
    fun clientId(p: OAuthProvider): String = prefs.get("client_" + p.id).orEmpty().trim()
    fun setClientId(p: OAuthProvider, value: String) = prefs.put("client_" + p.id, value.trim())
    fun configured(p: OAuthProvider): Boolean = clientId(p).isNotEmpty()

    fun tokens(accountId: String): OAuthTokens? = OAuthTokens.parse(secrets.get(key(accountId)))
    fun save(accountId: String, t: OAuthTokens) = secrets.put(key(accountId), t.json())
    fun signOut(accountId: String) = secrets.remove(key(accountId))

    private fun key(id: String) = "oauth_$id"

    /** An access token for [a] — refreshed if near expiry; on a failed refresh the stored one is
     *  returned. null = not linked / no access token. */
    suspend fun accessToken(a: Account): String? {
        val t = tokens(a.id) ?: return null
        if (t.usable) return t.access
        val p = OAuthProvider.byId(a.oauthProvider) ?: return t.access.ifEmpty { null }
        val cid = clientId(p)
        val rt = t.refresh
        // Without a client id or refresh token no refresh is possible; the stored access token is
        // returned even if expired, or null when it is empty.
        if (cid.isEmpty() || rt.isNullOrEmpty()) return t.access.ifEmpty { null }
        // Any refresh failure falls back to the stored access token instead of throwing.
        return try {
            val nt = OAuthFlow.refresh(p, cid, rt)
            // A refresh response may omit the refresh token and email, so the old ones are kept
            // and the next refresh still works.
            val merged = nt.copy(refresh = nt.refresh ?: rt, email = nt.email ?: t.email)
            save(a.id, merged)
            merged.access
        } catch (_: Throwable) { t.access.ifEmpty { null } }
    }
}
