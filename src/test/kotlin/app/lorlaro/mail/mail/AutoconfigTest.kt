/*
 * Checks how Autoconfig.discover turns an address into server settings, one source per test:
 * built-in tables, MX records, the ISPDB, the domain's own config file, autodiscover, SRV records,
 * and finally guessed host names. One WebStub process serves the whole class. Before a test calls
 * discover, it writes the stub's answers with serve, and afterwards it can read the logged
 * requests. Every test uses its own .test domains, so answers left from an earlier test match no
 * later lookup. The last test puts TLS fronts at the outside address so that the guessed hosts
 * reach a local test server.
 */
package app.lorlaro.mail.mail

import app.lorlaro.mail.data.Security
import app.lorlaro.mail.data.ServerConfig
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetupTest
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test

/**
 * Autoconfig.discover: the tables need no network; the lookups go to the web stub that stubs/autoconfig-hosts points
 * dns.google, the ISPDB host and the test domains' hosts at, and the guessed hosts to TLS fronts of a test server.
 */
class AutoconfigTest {
    companion object {
        /**
         * Set once in start, before any test runs, and shared by every test.
         */
        private lateinit var web: WebStub

        /**
         * The WebStub constructor blocks until the stub process prints "ready", so no test can
         * query it before it listens.
         */
        @BeforeClass @JvmStatic fun start() { web = WebStub() }

        /**
         * Destroys the stub process and waits up to 10 seconds for it to exit.
         */
        @AfterClass @JvmStatic fun stop() = web.close()

        /**
         * Serves an MX answer at the exact URL discover queries. For example, mx("ox.test", "10
         * mx1...") answers dns.google/resolve?name=ox.test&type=MX.
         */
        private fun mx(domain: String, vararg records: String) =
            web.serve("dns.google/resolve?name=$domain&type=MX", answer(*records))

        /**
         * Builds a DNS JSON answer with Status 0 and one entry per record, e.g. two records give
         * [{"data":"a"},{"data":"b"}]. Records are inserted unescaped, so they must not contain
         * quotes.
         */
        private fun answer(vararg records: String) =
            """{"Status":0,"Answer":[${records.joinToString(",") { "{\"data\":\"$it\"}" }}]}"""

        /**
         * The config has three IMAP entries and two SMTP entries. The ISPDB test expects the SSL
         * 993 entry to be chosen and the STARTTLS 143 entry to be kept as an alternative. It
         * expects the plain-text host to be dropped and the password STARTTLS 587 entry to be
         * chosen over the OAuth2 one. %EMAILLOCALPART% becomes "me" and %EMAILADDRESS% becomes the
         * whole address.
         */
        private fun ispdb(host: String) = """<clientConfig version="1.1"><emailProvider id="x">
            <displayShortName>Test ISP</displayShortName>
            <incomingServer type="imap"><hostname>imap.$host</hostname><port>143</port><socketType>STARTTLS</socketType>
              <username>%EMAILLOCALPART%</username><authentication>password-cleartext</authentication></incomingServer>
            <incomingServer type="imap"><hostname>imap.$host</hostname><port>993</port><socketType>SSL</socketType>
              <username>%EMAILLOCALPART%</username><authentication>password-cleartext</authentication></incomingServer>
            <incomingServer type="imap"><hostname>old.$host</hostname><port>143</port><socketType>plain</socketType>
              <username>%EMAILADDRESS%</username><authentication>password-cleartext</authentication></incomingServer>
            <outgoingServer type="smtp"><hostname>smtp.$host</hostname><port>465</port><socketType>SSL</socketType>
              <username>%EMAILADDRESS%</username><authentication>OAuth2</authentication></outgoingServer>
            <outgoingServer type="smtp"><hostname>smtp.$host</hostname><port>587</port><socketType>STARTTLS</socketType>
              <username>%EMAILADDRESS%</username><authentication>password-cleartext</authentication></outgoingServer>
            </emailProvider></clientConfig>"""
    }

    /**
     * discover suspends, so it is run with runBlocking; it returns a Result, which tests open with
     * getOrThrow or exceptionOrNull.
     */
    private fun discover(email: String, provider: String? = null) = runBlocking { Autoconfig.discover(email, provider) }

    /**
     * No stub route is set here, so each answer must come from the built-in tables. A preset whose
     * login is the local part also offers the full address as altImapUser. A preset that needs
     * OAuth fails with OAuthRequired, and a bare local host name fails with
     * IllegalArgumentException.
     */
    @Test fun presetsAndZohoTableAndAPresetThatRequiresOAuth() {
        val gmail = discover("me@gmail.com").getOrThrow()
        assertEquals(ServerConfig("imap.gmail.com", 993, Security.SSL, "me@gmail.com"), gmail.imap)
        assertEquals("Lorlaro presets", gmail.source)
        val icloud = discover("me@icloud.com").getOrThrow()
        assertEquals("me", icloud.imap.username)
        assertEquals("me@icloud.com", icloud.altImapUser)
        assertEquals("imap.zoho.eu", discover("me@zohomail.eu").getOrThrow().imap.host)
        assertIs<OAuthRequired>(discover("me@outlook.com").exceptionOrNull())
        assertIs<IllegalArgumentException>(discover("me@localhost").exceptionOrNull())
    }

    /**
     * Only MX answers are served, so discovery must map each mail exchanger host to a provider's
     * settings.
     */
    @Test fun mxRecordsOverDnsOverHttps() {
        mx("ox.test", "10 mx1.cloudeu.mail.oxcs.net.")
        assertEquals("imap.eu.appsuite.cloud", discover("me@ox.test").getOrThrow().imap.host)
        // The records are listed out of preference order, and the expected host and provider must
        // still come out.
        mx("zoho.test", "20 mx2.zoho.eu.", "10 mx.zoho.eu.")
        val zoho = discover("me@zoho.test").getOrThrow()
        assertEquals("imappro.zoho.eu", zoho.imap.host)
        assertEquals("Zoho Mail", zoho.provider)
        mx("workspace.test", "5 alt1.aspmx.l.google.com.", "1 aspmx.l.google.com.")
        assertEquals("MX record (Google Workspace)", discover("me@workspace.test").getOrThrow().source)
        mx("custom.test", "10 mx01.mail.icloud.com.")
        // Some MX targets give no settings at all: the result is a failure carrying the fixed
        // message constant from Autoconfig.
        assertEquals(Autoconfig.IcloudCustomDomain, discover("me@custom.test").exceptionOrNull()?.message)
        // Confirms that the MX lookup went over HTTPS to the stub, as a GET with exactly this
        // query.
        assertTrue("GET dns.google/resolve?name=ox.test&type=MX" in web.requests())
    }

    /**
     * isp.test is served only from the ISPDB route, and files.test only from its own autoconfig
     * host. Each source is therefore tested alone, and the source field names which one answered.
     */
    @Test fun ispdbThenTheDomainsOwnFilesOverTlsOnly() {
        web.serve("autoconfig.thunderbird.net/v1.1/isp.test", ispdb("isp.test"))
        val isp = discover("me@isp.test").getOrThrow()
        assertEquals(ServerConfig("imap.isp.test", 993, Security.SSL, "me"), isp.imap)
        assertEquals(listOf(ServerConfig("imap.isp.test", 143, Security.STARTTLS, "me")), isp.altImap)
        assertEquals(ServerConfig("smtp.isp.test", 587, Security.STARTTLS, "me@isp.test"), isp.smtp)
        assertEquals("Test ISP", isp.provider)
        assertEquals("Mozilla ISPDB", isp.source)
        // The domain's own file is looked up at autoconfig.<domain>/mail/config-v1.1.xml with the
        // address URL-encoded ("@" becomes %40). The stub listens only on 443, so only an HTTPS
        // lookup can find it.
        web.serve("autoconfig.files.test/mail/config-v1.1.xml?emailaddress=me%40files.test", ispdb("files.test"))
        val files = discover("me@files.test").getOrThrow()
        assertEquals("imap.files.test", files.imap.host)
        assertEquals("files.test autoconfig", files.source)
    }

    @Test fun autodiscoverThenSrvRecords() {
        // In this answer, SSL on must map to Security.SSL and Encryption TLS to STARTTLS. The SMTP
        // protocol has no LoginName, so its username falls back to the full address.
        web.serve("autodiscover.exchange.test/autodiscover/autodiscover.xml?emailaddress=me%40exchange.test", """
            <Autodiscover><Response><Account>
            <Protocol><Type>IMAP</Type><Server>mail.exchange.test</Server><Port>993</Port><SSL>on</SSL><LoginName>me</LoginName></Protocol>
            <Protocol><Type>SMTP</Type><Server>mail.exchange.test</Server><Port>587</Port><Encryption>TLS</Encryption></Protocol>
            </Account></Response></Autodiscover>""")
        val ex = discover("me@exchange.test").getOrThrow()
        assertEquals(ServerConfig("mail.exchange.test", 993, Security.SSL, "me"), ex.imap)
        assertEquals(ServerConfig("mail.exchange.test", 587, Security.STARTTLS, "me@exchange.test"), ex.smtp)
        assertEquals("autodiscover.exchange.test", ex.source)
        // Autodiscover must be requested with POST; a GET to the same URL would not appear in the
        // log in this form.
        assertTrue("POST autodiscover.exchange.test/autodiscover/autodiscover.xml?emailaddress=me%40exchange.test" in web.requests())
        // SRV data reads "priority weight port target". The priority 0 record beats the priority
        // 10 one, so in.srv.test is expected, with its trailing dot removed.
        web.serve("dns.google/resolve?name=_imaps._tcp.srv.test&type=SRV", answer("10 0 993 imap.srv.test.", "0 0 993 in.srv.test."))
        web.serve("dns.google/resolve?name=_submission._tcp.srv.test&type=SRV", answer("0 0 587 out.srv.test."))
        val srv = discover("me@srv.test").getOrThrow()
        // An _imaps record gives SSL, and (next line) a _submission record gives STARTTLS. With no
        // login name in SRV, both use the full address.
        assertEquals(ServerConfig("in.srv.test", 993, Security.SSL, "me@srv.test"), srv.imap)
        assertEquals(ServerConfig("out.srv.test", 587, Security.STARTTLS, "me@srv.test"), srv.smtp)
    }

    @Test fun guessedHostsProbedOverTlsThenVerified() {
        // Dynamic ports keep this server clear of others. Its ports are plain, and the TLS fronts
        // below wrap them.
        val server = GreenMail(arrayOf(ServerSetupTest.IMAP.dynamicPort(), ServerSetupTest.SMTP.dynamicPort())).apply { start() }
        try {
            // Fronts listen on OUTSIDE at 993 and 465, where the hosts file sends the guessed
            // imap. and smtp. names. Probing can only succeed through them.
            TlsFront(server.imap.port, 993, OUTSIDE).use {
                TlsFront(server.smtp.port, 465, OUTSIDE).use {
                    val d = discover("me@example.test").getOrThrow()
                    assertEquals(ServerConfig("imap.example.test", 993, Security.SSL, "me@example.test"), d.imap)
                    assertEquals(ServerConfig("smtp.example.test", 465, Security.SSL, "me@example.test"), d.smtp)
                    assertContains(d.source, "imap.example.test answered")
                    // The user is created only after discovery, so probing the hosts needs no
                    // login. Verify then signs in with it.
                    server.setUser("me@example.test", "me@example.test", "pw")
                    // Verify logs into both servers through the fronts. The result must equal the
                    // discovered pair, so no alternative host or username was needed.
                    val v = Program().client.verify(d.imap, d.smtp, "pw", d.altImapUser, altImap = d.altImap, altSmtp = d.altSmtp)
                    assertEquals(Verified(d.imap, d.smtp), v)
                }
            }
        } finally { server.stop() }
    }
}
