/*
 * Provisions the 32-byte Linux credential key under an exclusive, non-blocking per-profile file
 * lock, reconciling the desktop keyring, a legacy key file and a marker file. provisionLinuxKey
 * holds the lock while provisionLocked chooses a key: the keyring copy, else the legacy file, else
 * a fresh random key only when no credentials exist. The chosen key goes to verify, is stored in
 * the keyring if absent, and only then is the marker written and the legacy file deleted.
 */
package app.lorlaro.mail.mail

import java.io.File
import java.nio.channels.FileChannel
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardOpenOption
import java.security.SecureRandom

/**
 * Once this file exists, a missing keyring key is treated as an error instead of a reason to
 * create a new key.
 */
internal const val LINUX_KEY_MARKER = "secret-service-v1"

internal fun provisionLinuxKey(
    dir: File,
    keyring: LinuxKeyring,
    hasCredentials: Boolean,
    verify: (ByteArray) -> Unit,
): ByteArray {
    val lock = dir.resolve(".secret-service.lock").toPath()
    FileChannel.open(
        lock,
        StandardOpenOption.CREATE,
        StandardOpenOption.WRITE,
        LinkOption.NOFOLLOW_LINKS,
    ).use { channel ->
        val acquired = try {
            // tryLock returns null when another process holds the lock, and the elvis below turns
            // that into an exception rather than waiting.
            channel.tryLock()
        } catch (_: OverlappingFileLockException) {
            // A sibling thread has this exact profile lock open, which the
            // JVM reports as overlapping rather than as a null lock.
            null
        } ?: throw LinuxCredentialException(
            "Another Lorlaro process is preparing this profile's credential storage.",
        )
        acquired.use { return provisionLocked(dir, keyring, hasCredentials, verify) }
    }
}

private fun provisionLocked(
    dir: File,
    keyring: LinuxKeyring,
    hasCredentials: Boolean,
    verify: (ByteArray) -> Unit,
): ByteArray {
    val legacy = File(dir, "dev.key").toPath()
    val marker = File(dir, LINUX_KEY_MARKER).toPath()
    val markerPresent = !Files.notExists(marker, LinkOption.NOFOLLOW_LINKS)
    val keyringKey = keyring.read()
    if (keyringKey == null && markerPresent) {
        throw LinuxCredentialException(
            "The saved Lorlaro key is missing from your desktop keyring.",
        )
    }
    val legacyKey = if (Files.notExists(legacy, LinkOption.NOFOLLOW_LINKS)) {
        null
    } else {
        if (!Files.isRegularFile(legacy, LinkOption.NOFOLLOW_LINKS)) {
            throw LinuxCredentialException("The legacy credential key is not a regular file.")
        }
        val bytes = Files.newInputStream(legacy, LinkOption.NOFOLLOW_LINKS)
            .use { input -> input.readNBytes(33) }
        if (bytes.size != 32) {
            throw LinuxCredentialException("The legacy credential key is invalid.")
        }
        bytes
    }
    try {
        if (keyringKey != null && legacyKey != null && !keyringKey.contentEquals(legacyKey)) {
            throw LinuxCredentialException(
                "The desktop keyring and legacy credential keys differ. Neither key was replaced.",
            )
        }
        val key = keyringKey
            ?: legacyKey
            ?: if (!hasCredentials) ByteArray(32).also(SecureRandom()::nextBytes) else {
                throw LinuxCredentialException(
                    "The key for the saved Lorlaro credentials is missing.",
                )
            }
        verify(key)
        // A newly stored key is read back and compared, so a keyring that loses it throws before
        // the marker or deletion steps run.
        val storedKey = keyringKey ?: run {
            keyring.store(key)
            keyring.read()?.takeIf { it.contentEquals(key) }
                ?: throw LinuxCredentialException(
                    "The desktop keyring did not return the key that Lorlaro stored. The legacy key was not removed.",
                )
        }
        if (!markerPresent) Files.createFile(marker)
        if (legacyKey != null) Files.delete(legacy)
        return storedKey
    } finally {
        // Only the legacy buffer is zeroed, on every exit; the returned key is not.
        legacyKey?.fill(0)
    }
}
