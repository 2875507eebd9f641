package app.lorlaro.mail.mail

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * PKCE authorization-code flow core: build the consent URL, then exchange / refresh
 * tokens against the provider's token endpoint.
 */
object OAuthFlow {

    /** Loopback ports used for the redirect URI. */
    val ports = listOf(53682, 53683, 53684, 53685)
    /**
     * The exact same redirect string must later be passed to exchange, because the token endpoint
     * compares redirect_uri with the one sent in the authorize request.
     */
    fun redirect(p: OAuthProvider, port: Int) =
        if (p == OAuthProvider.Microsoft) "http://localhost:$port"
        else "http://127.0.0.1:$port"

    private val rnd = SecureRandom()
    private val b64url = Base64.getUrlEncoder().withoutPadding()

    fun newState(): String = ByteArray(16).also { rnd.nextBytes(it) }.let { b64url.encodeToString(it) }

    /** A PKCE code verifier (43–128 unreserved chars; base64url of 48 random bytes ≈ 64). */
    fun newVerifier(): String = ByteArray(48).also { rnd.nextBytes(it) }.let { b64url.encodeToString(it) }

    /**
     * S256 is base64url without padding of SHA-256 over the ASCII verifier. The 32-byte digest
     * always encodes to 43 characters.
     */
    fun challenge(verifier: String): String =
        b64url.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    fun authorizeUrl(p: OAuthProvider, clientId: String, redirect: String, challenge: String, state: String, loginHint: String?): String {
        val q = linkedMapOf(
            "client_id" to clientId,
            "response_type" to "code",
            "redirect_uri" to redirect,
            "scope" to p.scope,
            "code_challenge" to challenge,
            "code_challenge_method" to "S256",
            "state" to state,
        ).apply {
            // Provider extras are added after the standard parameters, so they replace any with
            // the same key while keeping that key's original position.
            putAll(p.extraAuth)
            if (!loginHint.isNullOrBlank()) put("login_hint", loginHint)
        }
        return p.authUrl + "?" + q.entries.joinToString("&") { (k, v) -> enc(k) + "=" + enc(v) }
    }

    suspend fun exchange(p: OAuthProvider, clientId: String, redirect: String, code: String, verifier: String): OAuthTokens {
        val o = post(p.tokenUrl, mapOf(
            "client_id" to clientId,
            "code" to code,
            "redirect_uri" to redirect,
            "grant_type" to "authorization_code",
            "code_verifier" to verifier,
        ))
        return tokens(o, null)
    }

    suspend fun refresh(p: OAuthProvider, clientId: String, refreshToken: String): OAuthTokens {
        val o = post(p.tokenUrl, mapOf(
            "client_id" to clientId,
            "refresh_token" to refreshToken,
            "grant_type" to "refresh_token",
        ))
        // The server may omit refresh_token on refresh; keep the existing one in that case.
        return tokens(o, refreshToken)
    }

    private fun tokens(o: JSONObject, prevRefresh: String?): OAuthTokens {
        val access = o.optString("access_token").ifEmpty {
            throw OAuthException("The sign-in server didn't return an access token.")
        }
        // A missing expires_in counts as 3600 s, and anything below 60 s is raised to 60. For
        // example, expires_in 3599 gives an expiry of now + 3,599,000 ms.
        val expiresIn = o.optInt("expires_in", 3600).coerceAtLeast(60)
        // A blank or absent refresh_token falls back to prevRefresh, so a result from exchange can
        // carry a null refresh token.
        val refresh = o.optString("refresh_token").ifBlank { prevRefresh }
        return OAuthTokens(access, refresh, System.currentTimeMillis() + expiresIn * 1000L, emailFromIdToken(o.optString("id_token")))
    }

    /** Pull an email address out of the payload of a JWT id_token. Best-effort: returns null
     *  when there is no payload segment, it can't be parsed, or no claim holds an address. */
    fun emailFromIdToken(jwt: String?): String? {
        // The payload is the second dot-separated JWT segment, and it is base64url, often without
        // padding.
        val payload = jwt?.split(".")?.getOrNull(1) ?: return null
        return runCatching {
            val json = String(Base64.getUrlDecoder().decode(payload), Charsets.UTF_8)
            val o = JSONObject(json)
            // Only a real address is an email; never fabricate one from a domain / bare username.
            listOf("email", "preferred_username", "upn", "unique_name", "upn", "name")
                .map { o.optString(it) }
                .firstOrNull { it.contains('@') }
        }.getOrNull()
    }

    /**
     * This is form encoding, with spaces becoming '+'.
     */
    internal fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    private suspend fun post(url: String, form: Map<String, String>): JSONObject = withContext(Dispatchers.IO) {
        val body = form.entries.joinToString("&") { enc(it.key) + "=" + enc(it.value) }
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.requestMethod = "POST"
            c.doOutput = true
            c.connectTimeout = 20_000
            c.readTimeout = 30_000
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            c.setRequestProperty("Accept", "application/json")
            c.setRequestProperty("User-Agent", "Lorlaro")
            c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = c.responseCode
            // errorStream can be null. Empty text then fails JSON parsing and is reported as an
            // unexpected reply with the HTTP code.
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            val text = stream?.let { it.reader(Charsets.UTF_8).readText() } ?: ""
            val json = runCatching { JSONObject(text) }.getOrElse {
                throw OAuthException("The sign-in server sent an unexpected reply (HTTP $code).")
            }
            if (code !in 200..299) {
                // Prefer the human description, fall back to the bare error code.
                throw OAuthException(
                    json.optString("error_description").ifBlank { json.optString("error").ifBlank { "HTTP $code" } }
                )
            }
            json
        } finally {
            // A failure while disconnecting is ignored, so it cannot replace the returned JSON or
            // an exception already thrown.
            runCatching { c.disconnect() }
        }
    }
}
