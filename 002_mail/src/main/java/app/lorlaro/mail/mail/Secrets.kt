package app.lorlaro.mail.mail

import app.lorlaro.mail.desktop.Os

import com.sun.jna.platform.win32.Crypt32Util

import java.io.File
import java.security.SecureRandom
import java.util.Base64
import java.util.Properties

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Stores account secrets encrypted.
 *  - Windows: CryptProtectData (DPAPI, per-user) via JNA.
 *  - macOS:  AES-GCM with a key from the Keychain.
 *  - Otherwise: AES-GCM with a key file in [dir].
 */
class Secrets(private val dir: File) {
    private val file = File(dir, "secrets.properties")
    private val props = Properties().apply { if (file.exists()) file.inputStream().use { load(it) } }

    private val windows = (System.getProperty("os.name") ?: "").startsWith("Windows", ignoreCase = true)
    private val mac = Os.mac

    private val devKey: ByteArray by lazy {
        if (mac) MacKeychain.key() else fileKey()
    }

    private fun fileKey(): ByteArray {
        val k = File(dir, "dev.key")
        if (k.exists()) return k.readBytes()
        return ByteArray(32).also { SecureRandom().nextBytes(it); k.writeBytes(it) }
    }

    private fun encrypt(b: ByteArray): ByteArray = when {
        windows -> Crypt32Util.cryptProtectData(b)
        else -> {
            val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(devKey, "AES"), GCMParameterSpec(128, iv))
            iv + c.doFinal(b)
        }
    }

    private fun decrypt(b: ByteArray): ByteArray = when {
        windows -> Crypt32Util.cryptUnprotectData(b)
        else -> {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, SecretKeySpec(devKey, "AES"), GCMParameterSpec(128, b, 0, 12))
            c.doFinal(b, 12, b.size - 12)
        }
    }

    @Synchronized
    private fun save() {
        file.outputStream().use { props.store(it, "Lorlaro: encrypted, do not edit") }
    }

    @Synchronized
    fun put(accountId: String, secret: String) {
        props.setProperty(accountId, Base64.getEncoder().encodeToString(encrypt(secret.toByteArray(Charsets.UTF_8))))
        save()
    }

    @Synchronized
    fun get(accountId: String): String? {
        val b64 = props.getProperty(accountId) ?: return null
        return runCatching {
            String(decrypt(Base64.getDecoder().decode(b64)), Charsets.UTF_8)
        }.getOrNull()
    }

    @Synchronized
    fun remove(accountId: String) {
        props.remove(accountId)
        save()
    }
}
