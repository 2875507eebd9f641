package app.lorlaro.mail

import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.Security
import app.lorlaro.mail.data.ServerConfig
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetupTest
import java.io.File
import java.nio.file.Files

/**
 * TLS for the tests: a key pair made with the JDK's keytool for localhost (and [names]), served by the test servers,
 * and its certificate in a trust store that this JVM trusts. The client's checks stay as they are.
 */
object TestTls {
    const val PASS = "changeit"
    /** Host names the certificate is made for; the servers of the tests answer under these names. */
    val names = listOf("localhost") +
        // The hosts Autoconfig and OAuth ask, mapped to this machine by stubs/autoconfig-hosts.
        listOf("dns.google", "autoconfig.thunderbird.net", "accounts.google.com", "oauth2.googleapis.com", "imap.gmail.com", "smtp.gmail.com",
            "example.test", "imap.example.test", "smtp.example.test", "files.test", "autoconfig.files.test",
            "exchange.test", "autodiscover.exchange.test")
    private val dir = Files.createTempDirectory("tls").toFile()
    val keyStore = File(dir, "server.p12")
    val trustStore = File(dir, "trust.p12")

    init {
        val san = (names.map { "dns:$it" } + "ip:127.0.0.1").joinToString(",")
        keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
            "-ext", "SAN=$san", "-validity", "7", "-keystore", keyStore.path, "-storepass", PASS, "-keypass", PASS)
        val cert = File(dir, "server.crt")
        keytool("-exportcert", "-alias", "server", "-keystore", keyStore.path, "-storepass", PASS, "-file", cert.path)
        keytool("-importcert", "-noprompt", "-alias", "server", "-file", cert.path, "-keystore", trustStore.path,
            "-storepass", PASS, "-storetype", "PKCS12")
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASS)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("greenmail.tls.keystore.file", keyStore.path)
        System.setProperty("greenmail.tls.keystore.password", PASS)
        System.setProperty("greenmail.tls.key.password", PASS)
    }

    private fun keytool(vararg args: String) {
        val p = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, *args).redirectErrorStream(true).start()
        val out = p.inputStream.readBytes().decodeToString()
        check(p.waitFor() == 0) { "keytool ${args.first()}: $out" }
    }
}

/** A real IMAP and SMTP server (GreenMail) in the test JVM, over implicit TLS on free ports of this machine. */
object TestMail {
    /** Starts a new server; stop it when the test ends. */
    fun start(): GreenMail {
        TestTls.keyStore
        return GreenMail(arrayOf(ServerSetupTest.IMAPS.dynamicPort(), ServerSetupTest.SMTPS.dynamicPort())).apply { start() }
    }

    /** Creates a user on [server] and returns the account the program would keep for it. */
    fun account(server: GreenMail, email: String = "me@localhost", password: String = "secret", id: String = "acc1"): Account {
        server.setUser(email, email, password)
        return Account(
            id = id, email = email, displayName = "Me", name = "Test", colorArgb = 0xFF2072D5.toInt(),
            imap = ServerConfig("localhost", server.imaps.port, Security.SSL, email),
            smtp = ServerConfig("localhost", server.smtps.port, Security.SSL, email),
        )
    }
}
