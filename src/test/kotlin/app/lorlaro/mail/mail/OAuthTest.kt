package app.lorlaro.mail.mail

import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.AuthKind
import app.lorlaro.mail.data.Outgoing
import app.lorlaro.mail.data.Security
import app.lorlaro.mail.data.ServerConfig
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetupTest
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Test

/**
 * OAuth accounts: the access token comes from OAuthStore, refreshed at the token endpoint near expiry, and goes only
 * to the allow-listed hosts over XOAUTH2. imap.gmail.com:993, smtp.gmail.com:465 and oauth2.googleapis.com:443 are
 * this machine (stubs/autoconfig-hosts, on 127.0.0.3): TLS fronts for a test server, and the web stub.
 */
class OAuthTest {
    private lateinit var server: GreenMail
    private lateinit var web: WebStub
    private val p = Program()
    private val a = Account("g1", "me@gmail.com", "Me", "Gmail", 0, ServerConfig("imap.gmail.com", 993, Security.SSL, "me@gmail.com"),
        ServerConfig("smtp.gmail.com", 465, Security.SSL, "me@gmail.com"), auth = AuthKind.OAuth, oauthProvider = "google")

    @Before fun start() {
        server = GreenMail(arrayOf(ServerSetupTest.IMAP.dynamicPort(), ServerSetupTest.SMTP.dynamicPort())).apply { start() }
        // The test server takes the user's password as the XOAUTH2 token.
        server.setUser(a.email, a.email, "fresh-token")
        web = WebStub(SIGNIN)
        p.oauth.setClientId(OAuthProvider.Google, "client-1")
        // Expires within the two minutes before which a token is renewed.
        p.oauth.save(a.id, OAuthTokens("old-token", "refresh-1", System.currentTimeMillis() + 60_000, a.email))
        web.serve("oauth2.googleapis.com/token", """{"access_token":"fresh-token","expires_in":3600}""")
    }

    @After fun stop() {
        web.close()
        server.stop()
    }

    @Test fun tokenRefreshedAndSentOverXoauth2() = runBlocking {
        TlsFront(server.imap.port, 993, SIGNIN).use { imap ->
            TlsFront(server.smtp.port, 465, SIGNIN).use { smtp ->
                assertEquals("INBOX", p.client.folders(a).first().path)
                assertEquals(listOf("POST oauth2.googleapis.com/token"), web.requests())
                val kept = p.oauth.tokens(a.id)!!
                assertEquals("fresh-token", kept.access)
                assertEquals("refresh-1", kept.refresh)
                val o = Outgoing("o1", a.id, listOf(a.email), emptyList(), emptyList(), "Hi", "x")
                // Gmail files its own Sent copy, so none is appended.
                p.client.send(a, p.client.buildMime(a, o, null, "x"), "Sent")
                assertTrue(imap.sent.none { " APPEND " in it })
                assertTrue(imap.sent.any { it.contains("AUTHENTICATE XOAUTH2") })
                assertTrue(smtp.sent.any { it.startsWith("AUTH XOAUTH2") })
                assertTrue((imap.sent + smtp.sent).none { it.substringAfter(' ').startsWith("LOGIN", true) || it.startsWith("AUTH LOGIN") })
                // A fresh token is used as it is.
                p.client.disconnect(a.id)
                p.client.folders(a)
                assertEquals(1, web.requests().size)
            }
        }
    }

    @Test fun tokenNeverSentAsALoginPassword() = runBlocking {
        // Hosts off the allow-list get no token at all.
        val other = a.copy(imap = a.imap.copy(host = "localhost"))
        val e = assertFailsWith<MailException> { p.client.folders(other) }
        assertContains(e.message!!, "requires the provider's secure mail servers")
        assertTrue(web.requests().isEmpty())
        // A server that offers no XOAUTH2: the sign-in fails rather than falling back to LOGIN.
        TlsFront(server.imap.port, 993, SIGNIN) { if ("CAPABILITY" in it) it.replace(" AUTH=XOAUTH2", "") else it }.use { imap ->
            assertFailsWith<Exception> { p.client.folders(a) }
            assertTrue(imap.sent.isNotEmpty())
            assertTrue(imap.sent.none { it.substringAfter(' ').startsWith("LOGIN", true) })
        }
    }
}
