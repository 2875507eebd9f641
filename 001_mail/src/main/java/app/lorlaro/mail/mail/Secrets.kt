package app.lorlaro.mail.mail

import app.lorlaro.mail.desktop.Os
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.security.SecureRandom
import java.util.Base64
import java.util.Properties
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Account secrets in per-profile `secrets.properties`, each encrypted. Windows: DPAPI.
 *  Elsewhere AES-GCM with a key from the macOS Keychain (see [MacKeychain]), the Linux Secret
 *  Service (see [LinuxSecretService]) or a local `dev.key` file.
 * Stores account secrets encrypted.
 *  - Windows: CryptProtectData (DPAPI, per-user) via JNA.
 *  - macOS:  AES-GCM with a key from the Keychain.
 *  - Otherwise: AES-GCM with a key file in [dir].
 */
class Secrets(private val dir: File) {
    private val file = File(dir, "secrets.properties")
    private val props = Properties().apply { if (file.exists()) file.inputStream().use { load(it) } }
    private val windows = System.getProperty("os.name").orEmpty().startsWith("Windows", ignoreCase = true)

    /** macOS key: kept in the login Keychain. */
    private val mac = Os.mac

    /** Linux key: kept in the Secret Service when `lorlaro.linuxSecretService` is set or the
     *  marker file exists; otherwise the file key is used. */
    private val linux = System.getProperty("os.name").orEmpty().startsWith("Linux", ignoreCase = true)
    private val linuxMarker = File(dir, "secret-service-v1").toPath()
    private val useSecretService = linux && (
        System.getProperty("lorlaro.linuxSecretService").toBoolean() || !Files.notExists(linuxMarker, LinkOption.NOFOLLOW_LINKS))

    private val aesKey: ByteArray by lazy {
        when {
            mac -> MacKeychain.key()
            useSecretService -> provisionLinuxKey(dir, LinuxSecretService(dir), props.isNotEmpty()) { key ->
                // The key must decrypt every stored credential before it is accepted.
                try {
                    props.values.forEach { decryptAes(Base64.getDecoder().decode(it as String), key).fill(0) }
                } catch (_: Exception) {
                    throw LinuxCredentialException("The Linux credential key cannot decrypt the saved credentials. No credentials were changed.")
                }
            }
            else -> fileKey()
        }
    }

    /** Loads the Linux key up front, turning I/O failures into a readable error. */
    internal fun prepareLinuxKey() {
        if (useSecretService) try { aesKey } catch (_: IOException) {
            throw LinuxCredentialException("Lorlaro couldn't finish preparing Linux credential storage. Check that its data folder is writable, then restart Lorlaro.")
        }
    }

    private fun fileKey(): ByteArray {
        val k = File(dir, "dev.key")
        return if (k.exists()) k.readBytes() else ByteArray(32).also { SecureRandom().nextBytes(it); k.writeBytes(it) }
    }

    private fun encrypt(b: ByteArray): ByteArray = when {
        windows -> com.sun.jna.platform.win32.Crypt32Util.cryptProtectData(b)
        else -> {
            val iv = ByteArray(12).also(SecureRandom()::nextBytes)
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(aesKey, "AES"), GCMParameterSpec(128, iv))
            iv + c.doFinal(b)
        }
    }

    private fun decrypt(b: ByteArray): ByteArray = when {
        windows -> com.sun.jna.platform.win32.Crypt32Util.cryptUnprotectData(b)
        else -> decryptAes(b, aesKey)
    }

    private fun decryptAes(b: ByteArray, key: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, b, 0, 12))
        return c.doFinal(b, 12, b.size - 12)
    }

    @Synchronized private fun save() { file.outputStream().use { props.store(it, "Lorlaro: encrypted, do not edit") } }

    @Synchronized fun put(accountId: String, secret: String) {
        props.setProperty(accountId, Base64.getEncoder().encodeToString(encrypt(secret.toByteArray(Charsets.UTF_8))))
        save()
    }

    @Synchronized fun get(accountId: String): String? {
        val b64 = props.getProperty(accountId) ?: return null
        if (useSecretService) prepareLinuxKey()
        return runCatching { String(decrypt(Base64.getDecoder().decode(b64)), Charsets.UTF_8) }.getOrNull()
    }

    @Synchronized fun remove(accountId: String) {
        if (useSecretService) prepareLinuxKey()
        props.remove(accountId); save()
    }
}
