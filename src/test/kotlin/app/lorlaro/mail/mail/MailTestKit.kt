package app.lorlaro.mail.mail

import app.lorlaro.mail.TestTls
import app.lorlaro.mail.data.Account
import com.icegreen.greenmail.util.GreenMail
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.Socket
import java.net.URLEncoder
import java.nio.file.Files
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import kotlin.concurrent.thread

/** The objects as the program makes them (desktop Main): Secrets and OAuthStore in a data folder, and a MailClient on them. */
internal class Program(val dir: File = Files.createTempDirectory("lorlaro").toFile()) {
    val secrets = Secrets(dir)
    val prefs = object : Prefs {
        private val map = HashMap<String, String>()
        override fun get(k: String) = map[k]
        override fun put(k: String, v: String) { map[k] = v }
    }
    val oauth = OAuthStore(prefs, secrets)
    val client = MailClient(secrets, File(dir, "cache")) { oauth.accessToken(it) }
}

/** Puts a message, given as RFC 822 text, straight into [email]'s INBOX on [server]. */
internal fun deliver(server: GreenMail, email: String, raw: String) {
    val msg = jakarta.mail.internet.MimeMessage(jakarta.mail.Session.getInstance(java.util.Properties()), ByteArrayInputStream(raw.toByteArray()))
    server.userManager.getUserByEmail(email).deliver(msg)
}

/** A plain text message for [deliver]. */
internal fun textMail(subject: String, body: String = "Hello there", from: String = "Ann <ann@example.test>", to: String = "me@localhost", extra: String = "") =
    "From: $from\r\nTo: $to\r\nSubject: $subject\r\nMessage-ID: <${subject.hashCode()}.${System.nanoTime()}@example.test>\r\n" +
        "Date: Mon, 1 Dec 2025 10:00:00 +0000\r\n${extra}MIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n$body\r\n"

/**
 * A TLS front, with TestTls's certificate, for a plain port of a test server: it passes the bytes on, lets
 * [rewrite] change the server's lines on their way to the client (to take a capability away or announce one),
 * and keeps the lines the client sent in [sent].
 */
internal class TlsFront(
    private val target: Int, port: Int = 0, address: String = "127.0.0.1", private val rewrite: (String) -> String = { it },
) : AutoCloseable {
    val sent = CopyOnWriteArrayList<String>()
    private val server: SSLServerSocket
    val port: Int get() = server.localPort

    init {
        val pass = TestTls.PASS.toCharArray()
        val ks = KeyStore.getInstance("PKCS12").apply { TestTls.keyStore.inputStream().use { load(it, pass) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = tls.serverSocketFactory.createServerSocket(port, 16, InetAddress.getByName(address)) as SSLServerSocket
        thread(isDaemon = true) {
            while (!server.isClosed) {
                val c = runCatching { server.accept() }.getOrNull() ?: break
                val s = Socket("127.0.0.1", target)
                thread(isDaemon = true) { pump(c.getInputStream(), s.getOutputStream()) { sent += it.trim(); it }; runCatching { s.close() } }
                thread(isDaemon = true) { pump(s.getInputStream(), c.getOutputStream(), rewrite); runCatching { c.close() } }
            }
        }
    }

    private fun pump(inp: InputStream, out: OutputStream, f: (String) -> String) {
        runCatching {
            val line = ByteArrayOutputStream()
            val r = inp.buffered()
            while (true) {
                val b = r.read()
                if (b < 0) break
                line.write(b)
                if (b == '\n'.code) {
                    out.write(f(line.toString(Charsets.ISO_8859_1)).toByteArray(Charsets.ISO_8859_1)); out.flush(); line.reset()
                }
            }
        }
    }

    override fun close() = server.close()
}

/** The address stubs/autoconfig-hosts gives the outside hosts. */
internal const val OUTSIDE = "127.0.0.2"

/** The address stubs/autoconfig-hosts gives the provider's sign-in and mail hosts. */
internal const val SIGNIN = "127.0.0.3"

/**
 * Runs stubs/AutoconfigStub.java on [address]:443, where the hosts in stubs/autoconfig-hosts point, with
 * TestTls's certificate; [serve] gives it a file for one URL.
 */
internal class WebStub(address: String = OUTSIDE) : AutoCloseable {
    val routes: File = Files.createTempDirectory("routes").toFile()
    private val process: Process

    init {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val src = File(System.getProperty("lorlaro.stubs") ?: "stubs", "AutoconfigStub.java").path
        process = ProcessBuilder(java, src, address, "443", TestTls.keyStore.path, TestTls.PASS, routes.path).redirectErrorStream(true).start()
        val first = process.inputStream.bufferedReader().readLine()
        check(first == "ready") { "stub: $first" }
    }

    /** Answer https://[url] (without the scheme) with [body]. */
    fun serve(url: String, body: String) = File(routes, URLEncoder.encode(url, "UTF-8")).writeText(body)

    /** The requests seen so far, as "METHOD host/path?query". */
    fun requests(): List<String> = File(routes, "requests.log").takeIf { it.exists() }?.readLines().orEmpty()

    override fun close() {
        process.destroy()
        process.waitFor(10, TimeUnit.SECONDS)
    }
}

internal fun Account.copyWith(imapPort: Int, smtpPort: Int) = copy(imap = imap.copy(port = imapPort), smtp = smtp.copy(port = smtpPort))
