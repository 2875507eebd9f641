package app.lorlaro.mail.mail

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.Test

/** Passwords and tokens kept encrypted by Secrets on Linux: the key in a file by default, in the Secret Service when asked. */
class SecretsTest {
    @Test fun fileKeyByDefault() {
        val dir = Files.createTempDirectory("secrets").toFile()
        Secrets(dir).put("acc1", "pässword")
        assertFalse(File(dir, "secrets.properties").readText().contains("pässword"))
        assertEquals(32, File(dir, "dev.key").length())
        val again = Secrets(dir)
        assertEquals("pässword", again.get("acc1"))
        again.remove("acc1")
        assertNull(Secrets(dir).get("acc1"))
    }

    /**
     * The Secret Service branch against gnome-keyring on a session bus of this test's own, at the address the
     * build gives the test JVM (DBUS_SESSION_BUS_ADDRESS); needs dbus-daemon, gnome-keyring and secret-tool.
     */
    @Test fun keyInTheSecretServiceWhenAsked() {
        val address = assertNotNull(System.getenv("DBUS_SESSION_BUS_ADDRESS"))
        File(address.substringAfter("unix:path=").substringBefore(',')).delete()
        val home = Files.createTempDirectory("keyring").toFile()
        val bus = ProcessBuilder("dbus-daemon", "--session", "--nofork", "--address=$address", "--print-address")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        try {
            assertTrue(bus.inputStream.bufferedReader().readLine().startsWith("unix:"))
            val keyring = ProcessBuilder("gnome-keyring-daemon", "--unlock", "--components=secrets").apply {
                environment().putAll(mapOf("HOME" to home.path, "XDG_RUNTIME_DIR" to home.path, "XDG_DATA_HOME" to home.path))
                redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD)
            }.start()
            keyring.outputStream.use { it.write("test".toByteArray()) }
            assertTrue(keyring.waitFor(30, TimeUnit.SECONDS))
            val dir = Files.createTempDirectory("secrets").toFile()
            System.setProperty("lorlaro.linuxSecretService", "true")
            try {
                Secrets(dir).put("oauth_acc1", "{\"access\":\"t\"}")
            } finally {
                System.clearProperty("lorlaro.linuxSecretService")
            }
            assertFalse(File(dir, "dev.key").exists())
            assertTrue(File(dir, "secret-service-v1").exists())
            // The marker keeps the Secret Service in use without the switch.
            assertEquals("{\"access\":\"t\"}", Secrets(dir).get("oauth_acc1"))
        } finally {
            bus.destroy()
            bus.waitFor(10, TimeUnit.SECONDS)
        }
    }
}
