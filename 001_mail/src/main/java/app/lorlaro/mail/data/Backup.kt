/*
 * Turns a Contents snapshot into a JSON backup envelope and parses such an envelope back into
 * Contents. write puts every section into a data object, then either embeds it as plain JSON or
 * adds the secrets and encrypts it with a key derived from a fresh salt, storing the KDF name,
 * iteration count, salt and IV beside it. read checks the envelope fields in a fixed order and
 * decrypts when needed. It then rebuilds accounts, rejects duplicates, keeps only the secrets that
 * belong to restored accounts, and parses the other sections through Json. key, fixedBytes and
 * readArr are helpers shared by both directions.
 */
package app.lorlaro.mail.data

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Exports and restores Lorlaro's configuration: accounts, signatures,
 * templates, quick replies, rules, VIPs, settings, preferences and, when a
 * passphrase is given, login secrets.
 *
 * The file is a versioned envelope. Without a passphrase the data is stored as
 * plain JSON and secrets are left out. With one, the data including secrets is
 * sealed with PBKDF2-SHA256 + AES-256-GCM.
 */
object Backup {

    /**
     * read rejects any file whose "format" field is not exactly this string.
     */
    const val FORMAT = "lorlaro-backup"
    private const val KDF = "PBKDF2WithHmacSHA256"

    /** Iteration count used when writing; the reader accepts stored values
     *  from this up to MAX_ITER. */
    private const val ITER = 210_000
    /**
     * Upper bound on the stored iteration count, which caps how much key-derivation work a file
     * can demand on read.
     */
    private const val MAX_ITER = 1_000_000
    private const val SALT_BYTES = 16
    private const val IV_BYTES = 12

    /**
     * Messages are written for the user and say what went wrong with the file.
     */
    class BackupException(message: String) : Exception(message)

    /**
     * secrets is filled on read only from encrypted backups, and only under keys that match
     * restored accounts.
     */
    class Contents(
        val accounts: List<Account>,
        val secrets: Map<String, String>, // "<id>" or "oauth_<id>" -> secret
        val signatures: List<Signature>,
        val templates: List<Template>,
        val quickReplies: List<String>,
        val rules: List<Rule>,
        val vips: List<String>,
        val settings: MailSettings,
        val prefs: Map<String, String>,
        val created: Long,
    )

    /**
     * Whether both account entries sign in as the same user with the same
     * auth mode, provider and servers. The e-mail comparison ignores case.
     */
    internal fun sameSignIn(current: Account, restored: Account): Boolean =
        current.email.equals(restored.email, true) && current.auth == restored.auth &&
            current.oauthProvider == restored.oauthProvider &&
            current.imap == restored.imap && current.smtp == restored.smtp

    /**
     * A null or empty passphrase produces plain output with no secrets. The result is JSON
     * indented by two spaces.
     */
    fun write(c: Contents, passphrase: String?): String {
        val data = JSONObject()
            // Sync fields are reset before export.
            .put("accounts", JSONArray().apply { c.accounts.forEach { put(Json.account(it.copy(lastSync = 0L, syncError = null))) } })
            .put("signatures", JSONArray(Json.signatures(c.signatures)))
            .put("templates", JSONArray(Json.templates(c.templates)))
            .put("quickReplies", JSONArray(c.quickReplies))
            .put("rules", JSONArray(Json.rules(c.rules)))
            .put("vips", JSONArray(c.vips))
            .put("settings", JSONObject(Json.settings(c.settings)))
            .put("prefs", JSONObject(c.prefs))
        // read accepts only version 1, and "created" stays outside the encrypted part.
        val root = JSONObject().put("format", FORMAT).put("version", 1).put("created", c.created)
        if (passphrase.isNullOrEmpty()) {
            return root.put("encrypted", false).put("data", data).toString(2)
        }
        // Secrets are added only after the plain branch has returned, so they never appear in
        // unencrypted output.
        data.put("secrets", JSONObject(c.secrets))
        // A fresh salt and IV on each call mean the same passphrase and data give a different key
        // and ciphertext every time.
        val salt = ByteArray(SALT_BYTES).also { SecureRandom().nextBytes(it) }
        val iv = ByteArray(IV_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(passphrase, salt), GCMParameterSpec(128, iv))
        // doFinal appends the 128-bit GCM tag to the ciphertext, and read's size check relies on
        // that.
        val ciphertext = cipher.doFinal(data.toString().toByteArray())
        val b64 = Base64.getEncoder()
        return root.put("encrypted", true).put("kdf", KDF).put("iterations", ITER)
            .put("salt", b64.encodeToString(salt)).put("iv", b64.encodeToString(iv))
            .put("data", b64.encodeToString(ciphertext)).toString(2)
    }

    /**
     * Returns false for unparseable text or a missing or non-boolean flag, so callers can decide
     * whether to ask for a passphrase before calling read.
     */
    fun isEncrypted(text: String): Boolean = runCatching { JSONObject(text).opt("encrypted") == true }.getOrDefault(false)

    fun read(text: String, passphrase: String?): Contents {
        val root = runCatching { JSONObject(text) }.getOrNull()
            ?: throw BackupException("This file isn't a Lorlaro backup.")
        if (root.optString("format") != FORMAT) throw BackupException("This file isn't a Lorlaro backup.")
        // Only a numeric 1 matches; a string "1" is rejected.
        if (root.opt("version") != 1) throw BackupException("Unsupported Lorlaro backup version.")
        // The flag must be a JSON boolean; a string "true" is rejected.
        val encrypted = root.opt("encrypted") as? Boolean
            ?: throw BackupException("Invalid backup encryption flag.")
        val data = if (encrypted) {
            if (root.opt("kdf") != KDF) {
                throw BackupException("Unsupported backup key derivation algorithm.")
            }
            // Only accept stored iteration counts within the allowed range.
            val iterations = when (val value = root.opt("iterations")) {
                is Int -> value.toLong()
                is Long -> value
                else -> 0L
            }
            if (iterations !in ITER.toLong()..MAX_ITER) {
                throw BackupException("Invalid backup key derivation cost.")
            }
            // Checked after the header, so a malformed or unsupported file is reported before the
            // passphrase is asked for.
            if (passphrase.isNullOrEmpty()) throw BackupException("This backup is protected. Enter its passphrase.")
            val b64 = Base64.getDecoder()
            // Bad Base64, wrong lengths, a failed tag check and invalid JSON all collapse into the
            // single message below.
            runCatching {
                val salt = fixedBytes(root, b64, "salt", SALT_BYTES)
                val iv = fixedBytes(root, b64, "iv", IV_BYTES)
                val ciphertext = b64.decode(root.getString("data"))
                // A valid ciphertext always carries the GCM tag.
                require(ciphertext.size >= 16)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                // toInt cannot overflow because iterations is at most 1,000,000 here.
                cipher.init(Cipher.DECRYPT_MODE, key(passphrase, salt, iterations.toInt()), GCMParameterSpec(128, iv))
                JSONObject(String(cipher.doFinal(ciphertext)))
            }.getOrNull() ?: throw BackupException("Wrong passphrase, or the file is damaged.")
        } else {
            root.optJSONObject("data")
                ?: throw BackupException("Invalid backup settings data.")
        }
        // Entries that fail to parse are skipped rather than failing the whole restore.
        val accounts = readArr(data, "accounts").let { array ->
            (0 until array.length()).mapNotNull { index ->
                runCatching { Json.account(array.getJSONObject(index)) }.getOrNull()
            }
        }
        if (accounts.distinctBy { it.id }.size != accounts.size ||
            accounts.distinctBy { it.email.lowercase() }.size != accounts.size
        ) {
            throw BackupException("This backup contains duplicate accounts.")
        }
        val secrets = if (encrypted) {
            data.optJSONObject("secrets")?.let { stored ->
                val keys = accounts.map { account -> if (account.isOAuth) "oauth_${account.id}" else account.id }
                if (keys.distinct().size != keys.size) {
                    throw BackupException("This backup has conflicting credential identifiers.")
                }
                // Stored entries without a matching account, non-string values and blank secrets
                // are dropped.
                keys.mapNotNull { key -> (stored.opt(key) as? String)?.takeIf { it.isNotBlank() }?.let { key to it } }.toMap()
            } ?: emptyMap()
        } else emptyMap()
        val prefs = data.optJSONObject("prefs")?.let { stored ->
            stored.keys().asSequence().associateWith { stored.getString(it) }
        } ?: emptyMap()
        val signatures = Json.signatures(readArr(data, "signatures").toString())
        // orEmpty covers a null result from Json.templates.
        val templates = Json.templates(readArr(data, "templates").toString()).orEmpty()
        val quickReplies = Json.strings(readArr(data, "quickReplies").toString())
        val rules = Json.rules(readArr(data, "rules").toString())
        val vips = Json.strings(readArr(data, "vips").toString())
        val settingsJson = data.optJSONObject("settings")
        // A missing settings object is passed on as null.
        val settings = Json.settings(settingsJson?.toString())
        // A missing "created" field becomes 0.
        return Contents(accounts, secrets, signatures, templates, quickReplies, rules, vips, settings, prefs, root.optLong("created"))
    }

    /**
     * Derives a 256-bit AES key. write uses the default ITER, while read passes the count stored
     * in the file. The finally block clears the spec's password copy even when derivation throws.
     */
    private fun key(pass: String, salt: ByteArray, iterations: Int = ITER): SecretKeySpec {
        val spec = PBEKeySpec(pass.toCharArray(), salt, iterations, 256)
        try {
            return SecretKeySpec(SecretKeyFactory.getInstance(KDF).generateSecret(spec).encoded, "AES")
        } finally {
            spec.clearPassword()
        }
    }

    private fun fixedBytes(root: JSONObject, decoder: Base64.Decoder, field: String, length: Int): ByteArray {
        val encoded = root.getString(field)
        // Checks the exact padded Base64 length before decoding: 16 bytes need 24 characters and
        // 12 bytes need 16.
        require(encoded.length == ((length + 2) / 3) * 4)
        return decoder.decode(encoded).also { require(it.size == length) }
    }

    /**
     * A section that is missing or not an array is treated as empty.
     */
    private fun readArr(data: JSONObject, k: String): JSONArray = data.optJSONArray(k) ?: JSONArray()
}
