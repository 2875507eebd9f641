package app.lorlaro.mail.mail

import java.security.SecureRandom
import java.util.Base64

/**
 * The macOS Keychain store for Lorlaro's secrets key.
 */
internal object MacKeychain {
    // non-secret labels — they only name the item in Keychain Access
    private const val SERVICE = "Lorlaro"
    private const val ACCOUNT = "secrets-key"

    /** Returns Lorlaro's key, creating and storing a new one when none is stored.
     *  Never returns a random substitute when the Keychain cannot be trusted to
     *  persist one. */
    fun key(): ByteArray {
        read()?.let { return it }
        // 32 random bytes encode to 44 Base64 characters.
        val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
        // -U updates an existing item instead of failing on a duplicate.
        val (status, output) = run(
            "/usr/bin/security", "add-generic-password",
            "-U", "-s", SERVICE, "-a", ACCOUNT,
            "-l", "Lorlaro account passwords",
            "-w", Base64.getEncoder().encodeToString(key),
        )
        // A code of -1 means the tool couldn't start; out then holds that error.
        check(status == 0) { "Couldn't save Lorlaro's key in the Keychain: $output" }
        // Reading back makes the caller get what the Keychain actually holds.
        return checkNotNull(read()) { "The Keychain didn't keep Lorlaro's key" }
    }

    /** The stored key, or null when none exists. */
    private fun read(): ByteArray? {
        // The stored key, or null when it isn't there yet (exit code 44) or is malformed — in both
        // cases key() creates a new one. Any other failure (locked, access denied) throws, so the
        // stored key is never overwritten.
        val (status, output) = run(
            "/usr/bin/security", "find-generic-password",
            "-s", SERVICE, "-a", ACCOUNT, "-w",
        )
        if (status == 44) return null
        check(status == 0) { "Couldn't read Lorlaro's key from the Keychain: $output" }
        // An undecodable or wrong-length entry counts as missing, and key() then overwrites it
        // with -U.
        // The -w output ends with a newline. A value that isn't Base64 or isn't 32 bytes reads as
        // no key.
        return runCatching { Base64.getDecoder().decode(output.trim()) }
            .getOrNull()?.takeIf { it.size == 32 }
    }

    // Run command to completion. Returns (exit code, combined output), or (-1, error message) if it couldn't run.
    private fun run(vararg command: String): Pair<Int, String> = try {
        // stderr is merged into the returned output. The password goes over
        // /usr/bin/security's argv, visible in `ps` to the same user.
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        // Merging stderr means one read drains all output, so the process can't stall on a full
        // error pipe.
        // Output is read to the end before waitFor so a full pipe can't stall the child process.
        process.waitFor() to output
    } catch (t: Throwable) {
        -1 to (t.message ?: "")
    }
}
