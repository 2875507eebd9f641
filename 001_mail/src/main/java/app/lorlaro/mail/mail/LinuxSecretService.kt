/*
 * Keeps a 32-byte key in the desktop Secret Service by running the secret-tool and gdbus programs.
 * Entries carry fixed attributes plus a hash of the data directory, so each directory gets its own
 * key. read() returns null only when a search confirms that no entry exists, and it checks the
 * stored Base64 strictly. Every failure throws LinuxCredentialException.
 */
package app.lorlaro.mail.mail

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Arrays
import java.util.Base64
import java.util.concurrent.TimeUnit

internal class LinuxSecretService(private val dir: File) : LinuxKeyring {
    /**
     * Lazy, so the path is resolved on first use; names and values alternate, which read() pairs
     * back up with chunked(2).
     */
    private val attributes by lazy {
        val canonicalPath = dir.canonicalPath
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(canonicalPath.toByteArray(Charsets.UTF_8))
        listOf(
            "application", "app.lorlaro.mail",
            "purpose", "secrets-key-v1",
            "profile", java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(digest),
        )
    }

    override fun read(): ByteArray? {
        // When the lookup finds nothing, a SearchItems call must report no unlocked and no locked
        // matches before null is returned; any other reply throws.
        val encoded = run(listOf("secret-tool", "lookup") + attributes, allowMissing = true) ?: run {
            val query = attributes.chunked(2).joinToString(", ", "{", "}") { "'${it[0]}': '${it[1]}'" }
            val reply = run(
                listOf("gdbus", "call", "--session", "--dest", "org.freedesktop.secrets",
                    "--object-path", "/org/freedesktop/secrets", "--method",
                    "org.freedesktop.Secret.Service.SearchItems", query)
            )?.toString(Charsets.UTF_8)?.trim()
            if (reply != "(@ao [], @ao [])") unavailable(); return null
        }
        // 32 bytes encode to 44 Base64 characters, so 45 bytes ending in a newline is the expected
        // lookup output.
        val canonical = if (
            encoded.size == 45 &&
            encoded.last() == '\n'.code.toByte()
        ) {
            encoded.copyOf(encoded.size - 1)
        } else {
            encoded
        }
        return try {
            val key = Base64.getDecoder().decode(canonical)
            // Re-encoding must reproduce the text exactly, which rejects non-canonical or padded
            // variants.
            if (key.size != 32 || !Arrays.equals(Base64.getEncoder().encode(key), canonical)) {
                unavailable()
            }
            key
        } catch (_: IllegalArgumentException) {
            unavailable()
        } finally {
            // Only the text buffers are wiped; the decoded key is a separate array.
            canonical.fill(0)
            encoded.fill(0)
        }
    }

    override fun store(key: ByteArray) {
        val encoded = Base64.getEncoder().encode(key)
        try {
            // Passing the key on stdin keeps it out of the argument vector.
            run(
                listOf("secret-tool", "store", "--collection=default",
                    "--label=Lorlaro credential encryption key") + attributes,
                input = encoded,
            )
        } finally {
            encoded.fill(0)
        }
    }

    /**
     * Returns stdout, or null only with allowMissing when the exit code is 1 and both stdout and
     * stderr are empty; other nonzero exits or any stderr output throw.
     */
    private fun run(command: List<String>, input: ByteArray? = null, allowMissing: Boolean = false): ByteArray? {
        if (System.getProperty("lorlaro.flatpak") == "1" || File("/.flatpak-info").exists()) {
            throw LinuxCredentialException("Linux credential storage is not supported by this Flatpak configuration.")
        }
        val process = try {
            ProcessBuilder(command).apply {
                environment().remove("SECRET_BACKEND")
                environment().remove("SNAP_NAME")
            }.start()
        } catch (_: IOException) {
            unavailable()
        }
        return try {
            // Closing stdin signals end of input to the command.
            process.outputStream.use { input?.let(it::write) }
            if (!process.waitFor(30, TimeUnit.SECONDS)) unavailable()
            // Reading 46 bytes covers a 45-byte key line and still shows when the output is
            // longer.
            val output = process.inputStream.readNBytes(46)
            val error = process.errorStream.read() != -1
            val code = process.exitValue()
            if (allowMissing && code == 1 && output.isEmpty() && !error) null
            else if (code != 0 || error) { output.fill(0); unavailable() }
            else output
        } catch (_: IOException) { unavailable() }
        catch (_: InterruptedException) { Thread.currentThread().interrupt(); unavailable() }
        finally {
            // Kills a process that is still running after a timeout or error.
            if (process.isAlive) process.destroyForcibly()
            runCatching { process.inputStream.close() }
            runCatching { process.errorStream.close() }
        }
    }

    private fun unavailable(): Nothing =
        throw LinuxCredentialException("Lorlaro couldn't access Linux credential storage. Make sure secret-tool and gdbus are installed and your desktop keyring is unlocked, then restart Lorlaro.")
}
