/*
 * Runs the account pages through LorlaroApp over a MailRepo wired like the program: Db, Secrets,
 * MailClient and OAuthStore, all kept as files under a temporary dir. Each test adds an account,
 * either through the setup pages against a GreenMail server (TestMail) or by calling addAccount,
 * then drives the UI and checks the repo. Setup work runs off the test thread, so results are
 * polled with waitUntil, and the stack is read as one copy. Building repo() again over the same
 * dir reopens what was saved, which is how a restart is checked after MailRepo.settle() has let
 * the saves finish. WebStub, TlsFront and SignInStub serve autoconfig, the Gmail ports and the
 * sign-in flow.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.Sheet
import app.lorlaro.mail.TestMail
import app.lorlaro.mail.TestTls
import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.AuthKind
import app.lorlaro.mail.data.Db
import app.lorlaro.mail.data.Identity
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.data.Platform
import app.lorlaro.mail.data.SigLayout
import app.lorlaro.mail.data.Signature
import app.lorlaro.mail.desktop.FilePrefs
import app.lorlaro.mail.mail.Discovered
import app.lorlaro.mail.mail.MailClient
import app.lorlaro.mail.mail.OAuthProvider
import app.lorlaro.mail.mail.OAuthStore
import app.lorlaro.mail.mail.SIGNIN
import app.lorlaro.mail.mail.Secrets
import app.lorlaro.mail.mail.TlsFront
import app.lorlaro.mail.mail.WebStub
import app.lorlaro.mail.mail.deliver
import app.lorlaro.mail.mail.textMail
import app.lorlaro.mail.ui.LorlaroApp
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetupTest
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Test

/**
 * The account pages as the program shows them, over a repo as the program builds it, against GreenMail over TLS,
 * the autoconfig stand-in (127.0.0.2) and the sign-in stand-in (127.0.0.3). Run under the suite's lock: the
 * stand-ins bind fixed ports.
 */
@OptIn(ExperimentalTestApi::class)
class AccountTest {
    private val server = TestMail.start()
    /**
     * repo() defaults to this dir, so a later repo() call reads the same database and secrets
     * files.
     */
    private val dir = Files.createTempDirectory("accounts").toFile()
    private val email = "me@localhost"

    @After fun stop() = server.stop()

    /** The repo over [home], built and loaded the way the program does. */
    private fun repo(home: File = dir): MailRepo {
        val secrets = Secrets(home)
        val cache = File(home, "cache")
        val oauth = OAuthStore(FilePrefs(File(home, "prefs.properties")), secrets)
        // The client asks OAuthStore for access tokens through oauth::accessToken, and the same
        // Secrets instance serves the repo, client and store; load runs on Main, and the caller
        // waits for it.
        return MailRepo(Db(File(home, "mail.db")), secrets, MailClient(secrets, cache, oauth::accessToken), cache, oauth, object : Platform {})
            .also { r -> runBlocking(Dispatchers.Main) { r.load() } }
    }

    /**
     * Each app gets a new repo over dir, loaded from whatever earlier repos saved there.
     */
    private fun app(vararg stack: Screen) = AppState(CoroutineScope(Dispatchers.Unconfined), repo(), stack.toList())

    /**
     * Whether the Inbox is on top. Setup's root() runs on the window's thread, not the test's, so the stack is read
     * as one copy, which may be caught empty between its clear and add.
     */
    private fun inbox(app: AppState) = app.stack.toList().lastOrNull()?.screen is Screen.Inbox

    /** An account on the test server, added through [repo]. */
    private fun added(repo: MailRepo): Account = runBlocking(Dispatchers.Main) {
        val t = TestMail.account(server, email)
        // t.imap goes in twice, inside Discovered and on its own, with "secret" as the password.
        repo.addAccount(email, "Me", Discovered(t.imap, t.smtp, null, source = "test"), t.imap, "secret")
    }

    /**
     * substring = true lets a phrase match inside a longer message; fetchSemanticsNodes is polled
     * until a node exists or the time runs out.
     */
    private fun ComposeUiTest.waitForText(text: String, ms: Long = 30_000) =
        waitUntil(timeoutMillis = ms) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Lets the repo's saves finish. */
    private fun MailRepo.settle() = runBlocking(Dispatchers.Main) {
        // Each pass joins a snapshot of the scope's child jobs; jobs started while joining are
        // caught on the next pass, and the loop stops once a snapshot comes back empty.
        while (scope.coroutineContext.job.children.toList().also { it.joinAll() }.isNotEmpty()) Unit
    }

    @Test
    fun setupFindsTheServersRefusesAWrongPasswordAndOpensTheInbox() = runComposeUiTest {
        server.setUser("me@example.test", "me@example.test", "secret")
        deliver(server, "me@example.test", textMail("Welcome aboard", to = "me@example.test"))
        WebStub().use { web ->
            // The first SMTP server named does not answer; verify goes on to the second, which is the one kept.
            web.serve("autoconfig.thunderbird.net/v1.1/example.test", """<clientConfig version="1.1"><emailProvider id="t">
                <incomingServer type="imap"><hostname>localhost</hostname><port>${server.imaps.port}</port>
                  <socketType>SSL</socketType><username>%EMAILADDRESS%</username></incomingServer>
                <outgoingServer type="smtp"><hostname>localhost</hostname><port>1</port><socketType>SSL</socketType>
                  <username>%EMAILADDRESS%</username></outgoingServer>
                <outgoingServer type="smtp"><hostname>localhost</hostname><port>${server.smtps.port}</port>
                  <socketType>SSL</socketType><username>%EMAILADDRESS%</username></outgoingServer>
                </emailProvider></clientConfig>""")
            val app = app(Screen.Welcome, Screen.AddAccount)
            setContent { LorlaroApp(app) }
            onNodeWithTag("Email address").performTextInput("me@example.test")
            onNodeWithText("Continue").performClick()
            waitForIdle()
            // Continue with only an address moves to Setup for it.
            assertEquals(Screen.Setup("me@example.test"), app.top)
            onNodeWithTag("Password").performTextInput("wrong")
            onNodeWithText("Continue").performClick()
            // The wrong password is refused, and the found incoming host stays on the page for a
            // retry.
            waitForText("The server rejected the username or password")
            onNodeWithText("Incoming: localhost").assertExists()
            onNodeWithTag("Password").performTextReplacement("secret")
            onNodeWithText("Continue").performClick()
            waitUntil(timeoutMillis = 30_000) { inbox(app) }
            val a = app.repo.accounts.single()
            assertEquals(Screen.Inbox(null, a.id), app.top)
            // Port 1 was tried and given up, so the second SMTP server, the SSL one, is saved.
            assertEquals(server.smtps.port, a.smtp.port)
            waitForText("Welcome aboard")
        }
    }

    @Test
    fun theManualFormAddsAnAccountWithTheServersTypedAndOffersItsSettingsCopy() = runComposeUiTest {
        // Another computer saved a copy of its settings in this mailbox.
        repo(Files.createTempDirectory("other").toFile()).let { other ->
            val id = added(other).id
            // The other repo uses its own temp dir but the same mailbox on the server, so the copy
            // it saves is found when this test adds the account; getOrThrow fails the test if
            // saving failed.
            runBlocking(Dispatchers.Main) { other.saveMailboxCopy(id, "passphrase1").getOrThrow() }
        }
        val app = app(Screen.AddAccount, Screen.Setup(manual = true))
        setContent { LorlaroApp(app) }
        onNodeWithTag("Email address").performTextInput(email)
        onNodeWithTag("Password").performTextInput("secret")
        onNodeWithTag("IMAP host").performTextInput("localhost")
        // performTextReplacement overwrites whatever the port field already holds, where input
        // would add to it.
        onNodeWithTag("IMAP port").performTextReplacement("${server.imaps.port}")
        onNodeWithTag("SMTP host").performTextInput("localhost")
        onNodeWithTag("SMTP port").performTextReplacement("${server.smtps.port}")
        onNodeWithText("Continue").performScrollTo().performClick()
        waitUntil(timeoutMillis = 30_000) { inbox(app) }
        val a = app.repo.accounts.single()
        assertEquals(listOf("localhost", email, "localhost"), listOf(a.imap.host, a.imap.username, a.smtp.host))
        assertEquals(server.smtps.port, a.smtp.port)
        // Once the account is added, a confirmation offers the copy found in the mailbox; the
        // passphrase typed must be the one used at 572.
        waitUntil(timeoutMillis = 30_000) { app.sheet is Sheet.Confirm }
        onNodeWithText("Restore").performClick()
        onNodeWithTag("The one chosen for this copy").performTextInput("passphrase1")
        onNodeWithText("Save").performClick()
        waitUntil(timeoutMillis = 10_000) { app.toast?.message?.startsWith("Restored") == true }
    }

    @Test
    fun aGmailAddressSignsInThroughTheBrowserAndSyncsOverXoauth2() = runComposeUiTest {
        // Plain IMAP and SMTP on free ports; the TlsFronts below put them behind TLS on 993 and
        // 465.
        val mail = GreenMail(arrayOf(ServerSetupTest.IMAP.dynamicPort(), ServerSetupTest.SMTP.dynamicPort())).apply { start() }
        // The test server takes the user's password as the XOAUTH2 token; the stand-in hands out that token.
        mail.setUser("me@gmail.com", "me@gmail.com", "token-1")
        deliver(mail, "me@gmail.com", textMail("Signed in", to = "me@gmail.com"))
        val stubs = File(System.getProperty("lorlaro.stubs") ?: "stubs")
        val java = File(System.getProperty("java.home"), "bin/java").path
        // The stub runs as a single Java source file, serving the SIGNIN host on 443 with the test
        // keystore and handing out token-1.
        val signIn = ProcessBuilder(java, File(stubs, "SignInStub.java").path, SIGNIN, "443", TestTls.keyStore.path, TestTls.PASS, "token-1")
            .redirectErrorStream(true).start()
        val ca = File(dir, "ca.pem")
        // The server certificate is exported as PEM and waited for, so the browser script can
        // trust it through LORLARO_CA.
        ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-exportcert", "-rfc", "-alias", "server",
            "-keystore", TestTls.keyStore.path, "-storepass", TestTls.PASS, "-file", ca.path).start().waitFor()
        try {
            // Blocks until the stub prints "ready", so the sign-in never starts before it listens.
            assertEquals("ready", signIn.inputStream.bufferedReader().readLine())
            TlsFront(mail.imap.port, 993, SIGNIN).use { imap ->
                TlsFront(mail.smtp.port, 465, SIGNIN).use {
                    val app = app(Screen.AddAccount, Screen.Setup("me@gmail.com"))
                    // The sign-in URL goes to the browser script instead of a real browser.
                    app.openUrl = { url -> ProcessBuilder(File(stubs, "browser").path, url).apply { environment()["LORLARO_CA"] = ca.path }.start() }
                    setContent { LorlaroApp(app) }
                    // Without a client id the sign-in asks for one first.
                    onNodeWithText("Sign in with Google").performClick()
                    waitUntil(timeoutMillis = 5_000) { app.top == Screen.OAuthSetup }
                    // The text can match more than one node, so the first is clicked to open the
                    // editor.
                    onAllNodesWithText("Client ID")[0].performClick()
                    onNodeWithTag("Client ID").performTextInput("client-1")
                    onNodeWithText("Save").performClick()
                    assertEquals("client-1", app.repo.oauthClientId(OAuthProvider.Google))
                    // Back to Setup; the second click now has a client id and goes through the
                    // browser flow.
                    app.pop()
                    waitForIdle()
                    onNodeWithText("Sign in with Google").performClick()
                    waitUntil(timeoutMillis = 30_000) { inbox(app) }
                    val a = app.repo.accounts.single()
                    assertEquals(AuthKind.OAuth to "me@gmail.com", a.auth to a.email)
                    waitForText("Signed in")
                    // The account reached the IMAP front through XOAUTH2, not a password login.
                    assertTrue(imap.sent.any { "AUTHENTICATE XOAUTH2" in it })
                }
            }
        } finally {
            // The stub and mail server are stopped even when an assertion fails.
            signIn.destroy()
            signIn.waitFor(10, TimeUnit.SECONDS)
            mail.stop()
        }
    }

    @Test
    fun theAccountPageRenamesRemovesAnAddressSyncsAndRemovesTheAccount() = runComposeUiTest {
        val app = app(Screen.Settings)
        val a = added(app.repo)
        // The alias has an empty name; the account page lists it with a remove button named after
        // its address.
        app.repo.updateAccount(a.copy(aliases = listOf(Identity("", "alias@localhost"))))
        app.push(Screen.Account(a.id))
        setContent { LorlaroApp(app) }
        onNodeWithText("Account name").performClick()
        onNodeWithTag("Shown in the sidebar").performTextReplacement("Work")
        onNodeWithText("Save").performClick()
        onNodeWithText("Your name").performClick()
        onNodeWithTag("Name recipients see").performTextReplacement("Jane")
        onNodeWithText("Save").performClick()
        onNodeWithContentDescription("Remove alias@localhost").performScrollTo().performClick()
        waitForIdle()
        val now = app.repo.account(a.id)!!
        assertEquals(listOf("Work", "Jane"), listOf(now.name, now.displayName))
        assertTrue(now.aliases.isEmpty())
        deliver(server, email, textMail("Fresh mail", to = email))
        onNodeWithText("Sync now").performScrollTo().performClick()
        // The repo's messages are read on Main, the thread that changes them.
        waitUntil(timeoutMillis = 30_000) { runBlocking(Dispatchers.Main) { app.repo.messages.any { it.subject == "Fresh mail" } } }
        onNodeWithText("Remove account").performScrollTo().performClick()
        onNodeWithText("Remove").performClick()
        waitForIdle()
        // With no account left, the app returns to Welcome.
        assertEquals(Screen.Welcome, app.top)
        // Saves must finish before a second repo reopens the same files.
        app.repo.settle()
        // After a restart the account and its password are gone.
        assertTrue(repo().accounts.isEmpty())
        assertNull(Secrets(dir).get(a.id))
    }

    @Test
    fun serversWithAWrongPortAreRefusedAndTheRightOnesSaved() = runComposeUiTest {
        val app = app(Screen.Settings)
        val a = added(app.repo)
        app.push(Screen.Account(a.id))
        app.push(Screen.AccountServers(a.id))
        setContent { LorlaroApp(app) }
        onNodeWithTag("IMAP port").performTextReplacement("1")
        onNodeWithText("Save").performClick()
        waitForText("Couldn't connect to the server")
        // A failed connection leaves the saved IMAP settings unchanged.
        assertEquals(a.imap, app.repo.account(a.id)!!.imap)
        onNodeWithTag("IMAP port").performTextReplacement("${server.imaps.port}")
        // The user name is saved as typed, in capitals, not lowercased.
        onNodeWithTag("IMAP user name").performTextReplacement(email.uppercase())
        onNodeWithText("Save").performClick()
        // A good save returns to the Account page.
        waitUntil(timeoutMillis = 30_000) { app.top == Screen.Account(a.id) }
        assertEquals(email.uppercase(), app.repo.account(a.id)!!.imap.username)
    }

    @Test
    fun sigDefaultsPicksTheSignatureANewMailGetsAndNamesAnAddress() = runComposeUiTest {
        val app = app(Screen.Settings)
        val a = added(app.repo)
        app.repo.signatures += Signature("s1", "Work sig", SigLayout.entries.first())
        app.repo.updateAccount(a.copy(aliases = listOf(Identity("", "alias@localhost"))))
        app.push(Screen.SigDefaults(a.id))
        setContent { LorlaroApp(app) }
        // The name can match more than one node, so the first is taken.
        onAllNodesWithText("Work sig")[0].performClick()
        waitForIdle()
        // Choosing the signature sets it for new mail with a null first argument, while replies
        // stay without one.
        assertEquals("s1", app.repo.account(a.id)!!.sigFor(null, reply = false))
        assertNull(app.repo.account(a.id)!!.sigFor(null, reply = true))
        onNodeWithText("Name shown to recipients").performClick()
        onNodeWithTag("Shown to recipients").performTextReplacement("Alias Me")
        onNodeWithText("Save").performClick()
        waitForIdle()
        assertEquals("Alias Me", app.repo.account(a.id)!!.aliases.single().name)
        // Saving closes the text input sheet.
        assertTrue(app.sheet !is Sheet.TextInput)
    }
}
