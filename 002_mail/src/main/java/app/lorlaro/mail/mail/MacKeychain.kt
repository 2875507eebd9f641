package app.lorlaro.mail.mail

import java.security.SecureRandom
import java.util.Base64

/**
 * Keeps one random 32-byte key in the macOS Keychain, through the security command-line tool.
 */
object MacKeychain {
    // non-secret labels — they only name the item in Keychain Access
    private const val SERVICE = "Lorlaro"
    private const val ACCOUNT = "secrets-key"

    // The existing key, or a fresh one the Keychain has accepted and returned.
    fun key(): ByteArray {
        read()?.let { return it }
        // 32 random bytes encode to 44 Base64 characters.
        val fresh = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val encoded = Base64.getEncoder().encodeToString(fresh)
        // -U updates an existing item; the key is passed with -w, so it is visible in the process list while the
        // command runs.
        val (code, out) = run(
            "/usr/bin/security", "add-generic-password", "-U", "-s", SERVICE, "-a", ACCOUNT,
            "-l", "Lorlaro account passwords", "-w", encoded,
        )
        // A code of -1 means the tool couldn't start; out then holds that error.
        check(code == 0) { "Couldn't save Lorlaro's key in the Keychain: $out" }
        // return what the Keychain actually stores
        return checkNotNull(read()) { "The Keychain didn't keep Lorlaro's key" }
    }

    // The stored key, or null when it isn't there yet or isn't readable (access denied, malformed
    // entry) — in both cases key() creates a new one.
    private fun read(): ByteArray? {
        val (code, out) = run("/usr/bin/security", "find-generic-password", "-s", SERVICE, "-a", ACCOUNT, "-w")
        if (code != 0) return null // not found or not readable
        // An undecodable or wrong-length entry counts as missing, and key() then overwrites it
        // with -U.
        val raw = runCatching { Base64.getDecoder().decode(out.trim()) }.getOrNull() ?: return null
        return raw.takeIf { it.size == 32 }
    }

    // Run command to completion. Returns (exit code, combined output), or (-1, error message) if it couldn't run.
    private fun run(vararg cmd: String): Pair<Int, String> = runCatching {
        // Merging stderr means one read drains all output, so the process can't stall on a full
        // error pipe.
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        p.waitFor() to out
    }.getOrElse { -1 to (it.message ?: "") }
}
