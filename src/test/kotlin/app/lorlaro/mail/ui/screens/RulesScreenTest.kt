/*
 * Tests the signature, template, quick reply, rule and VIP pages inside the full LorlaroApp, over
 * a MailRepo signed in to a GreenMail server. Setup runs when the class is built: it loads the
 * repo, creates Archive and Trash on the server and adds the account. Every repo call and push
 * goes through main() on Dispatchers.Main with a 60-second limit. Results are checked in repo
 * state, on screen, and in server folder subjects read by inServer, and mail is delivered straight
 * into the user's mailbox. The last test checks only Icon sizing.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.TestMail
import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.Db
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.data.Outgoing
import app.lorlaro.mail.data.Platform
import app.lorlaro.mail.data.Rule
import app.lorlaro.mail.mail.Discovered
import app.lorlaro.mail.mail.MailClient
import app.lorlaro.mail.mail.Secrets
import app.lorlaro.mail.ui.LorlaroApp
import app.lorlaro.mail.ui.components.Icon
import com.icegreen.greenmail.util.GreenMailUtil
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The signature, template, rule and VIP pages in the running app, over a repo signed in to GreenMail. */
@OptIn(ExperimentalTestApi::class)
class RulesScreenTest {
    private val server = TestMail.start()
    private val dir = Files.createTempDirectory("rules").toFile()
    private val secrets = Secrets(dir)
    /**
     * The client's token source always returns null and no OAuth store is passed, so the account
     * signs in with its password.
     */
    private val repo = MailRepo(Db(File(dir, "mail.db")), secrets, MailClient(secrets, File(dir, "cache")) { null },
        File(dir, "cache"), null, object : Platform {})
    /**
     * Runs while the test class is built; the Account returned by addAccount is what the tests
     * read its id from.
     */
    private val account: Account = main {
        repo.load()
        val t = TestMail.account(server)
        // Only Archive and Trash are needed here; the rule and block tests move mail into them.
        listOf("Archive", "Trash").forEach { server.managers.imapHostManager.createMailbox(server.userManager.getUserByEmail("me@localhost"), it) }
        val d = Discovered(t.imap, t.smtp, null, source = "test")
        repo.addAccount("me@localhost", "Me", d, repo.verify(d, "secret").getOrThrow().imap, "secret")
    }
    /**
     * The app shares Dispatchers.Main with main(), so screen actions and repo calls run on one
     * thread.
     */
    private val app = AppState(CoroutineScope(Dispatchers.Main), repo, listOf(Screen.Inbox()))

    @After
    fun stop() = server.stop()

    /** Runs [block] on the Swing thread, where the program runs the repo. */
    private fun <T> main(block: suspend CoroutineScope.() -> T): T = runBlocking(Dispatchers.Main) { withTimeout(60_000) { block() } }

    /**
     * Puts the message straight into the user's mailbox without SMTP, so the repo sees it only
     * after the next syncAll.
     */
    private fun deliver(subject: String, from: String = "Ann <ann@example.org>") = server.userManager.getUserByEmail("me@localhost")
        .deliver(GreenMailUtil.newMimeMessage("From: $from\r\nTo: me@localhost\r\nSubject: $subject\r\n\r\nHello\r\n"))

    /**
     * Subjects in the folder's UID order, read straight from the server.
     */
    private fun inServer(path: String) = server.managers.imapHostManager
        .getFolder(server.userManager.getUserByEmail("me@localhost"), path).let { f -> f.messageUids.map { f.getMessage(it).mimeMessage.subject } }

    /**
     * The push runs on Main like the repo calls, and waitForIdle lets the new screen compose.
     */
    private fun ComposeUiTest.open(s: Screen) { main { app.push(s) }; waitForIdle() }
    private fun ComposeUiTest.click(text: String) { onNodeWithText(text).performClick(); waitForIdle() }
    /**
     * Polls for up to ten seconds for any node that shows the text.
     */
    private fun ComposeUiTest.waitFor(text: String) = waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun twoSignaturesAreMadeAndTheOneForNewMailGoesOut() = runComposeUiTest {
        setContent { LorlaroApp(app) }
        // Each pass opens a fresh editor for a new signature and waits for the typed body to
        // appear before saving, so the saved state holds it.
        for ((name, body) in listOf("Work" to "Ann Lee, Sales", "Home" to "Ann")) {
            open(Screen.SigEdit("new"))
            onNodeWithTag("Name").performTextInput(name)
            onNodeWithTag("Signature").performTextInput(body)
            waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText(body)).fetchSemanticsNodes().isNotEmpty() }
            click("Save")
        }
        assertEquals(listOf("Work" to "Ann Lee, Sales", "Home" to "Ann"), repo.signatures.map { it.label to it.text })
        open(Screen.Signatures)
        onNodeWithText("Home").assertExists()
        // Before the account uses any signature, this summary line is not shown.
        onNodeWithText("New: Work · Replies: None").assertDoesNotExist()
        val work = repo.signatures.first().id
        // Setting Work as the new-mail signature makes the summary read New: Work and Replies:
        // None.
        main { repo.updateAccount(repo.account(account.id)!!.copy(sigNew = work)) }
        waitFor("New: Work · Replies: None")
        // a new mail takes the account's signature for new mail, as the compose screen does
        val a = repo.account(account.id)!!
        // sigFor with false picks the signature for new mail rather than the one for replies.
        val o = Outgoing("o1", a.id, listOf("you@localhost"), emptyList(), emptyList(), "Hi", "Body", signatureId = a.sigFor(a.email, false))
        main { repo.queue(o, 0) }
        // Waits up to 20 seconds for one delivered message, whose body must carry the Work
        // signature.
        assertTrue(server.waitForIncomingEmail(20_000, 1))
        val sent = server.receivedMessages.first { it.subject == "Hi" }
        assertTrue(GreenMailUtil.getBody(sent).contains("Ann Lee, Sales"))
    }

    @Test
    fun aTemplateIsMadeEditedAndDeletedAndQuickRepliesChange() = runComposeUiTest {
        setContent { LorlaroApp(app) }
        open(Screen.Templates)
        click("New template")
        onNodeWithTag("Name").performTextInput("Thanks")
        // The {first} placeholder is stored exactly as typed.
        onNodeWithTag("Text").performTextInput("Thanks, {first}!")
        waitFor("Thanks, {first}!")
        click("Save")
        assertEquals("Thanks, {first}!", repo.templates.single { it.name == "Thanks" }.body)
        click("Thanks")
        // Tapping the template's row opens its editor.
        assertEquals(Screen.TemplateEdit(repo.templates.single { it.name == "Thanks" }.id), app.top)
        click("Delete template")
        // Delete template asks for confirmation first; after Delete the app returns to the list.
        onNodeWithText("Delete").performClick(); waitForIdle()
        assertFalse(repo.templates.any { it.name == "Thanks" })
        assertEquals(Screen.Templates, app.top)

        // A snapshot, so the check below sees only the reply this test adds.
        val before = repo.quickReplies.toList()
        click("Add quick reply")
        onNodeWithTag("Text").performTextInput("On my way")
        click("Save")
        click("On my way")
        // Editing replaces the reply in place, so the list is the old one plus only the edited
        // text.
        onNodeWithTag("Text").performTextReplacement("On my way!")
        click("Save")
        assertEquals(before + "On my way!", repo.quickReplies.toList())
        onNodeWithText("On my way!").assertExists()
    }

    @Test
    fun aRuleFromAMessageMovesMailNowAndOnSyncAndABlankValueMovesNothing() = runComposeUiTest {
        // Two senders, so a rule made from First matches Ann's mail and leaves Bob's Lunch in
        // INBOX.
        deliver("First"); deliver("Lunch", from = "Bob <bob@example.org>")
        main { repo.syncAll() }
        setContent { LorlaroApp(app) }
        // Building the rule from a message fills in that message's sender address as the value.
        open(Screen.RuleEdit(fromMessage = repo.messages.single { it.subject == "First" }.id))
        onNodeWithTag("Contains").assertExists()
        onNodeWithText("ann@example.org").assertExists()
        click("Folder")
        onNodeWithText("Archive").performClick(); waitForIdle()
        click("Run now on the Inbox")
        // Running the rule now moves the one matching message to Archive on the server.
        waitFor("The rule matched 1 message")
        assertEquals(listOf("Lunch"), inServer("INBOX"))
        assertEquals(listOf("First"), inServer("Archive"))
        click("Save")
        assertEquals("ann@example.org", repo.rules.single().value)
        deliver("Second")
        main { repo.syncAll() }
        // Once saved, the rule also runs during sync, so Second goes to Archive as well.
        assertEquals(listOf("First", "Second"), inServer("Archive"))
        // a rule whose value is blank matches nothing, now or on sync
        assertEquals(0, main { repo.runRuleNow(Rule("blank", "Blank", target = "Archive")) })
        assertEquals(listOf("Lunch"), inServer("INBOX"))
    }

    @Test
    fun aVipIsAddedAndRemovedAndABlockedSenderIsUnblocked() = runComposeUiTest {
        setContent { LorlaroApp(app) }
        open(Screen.Vip)
        click("Add VIP")
        // Mixed case and a trailing space; the check with the lowercased, trimmed address passes,
        // so input is normalised before it is saved.
        onNodeWithTag("Email address").performTextInput("Ann@Example.org ")
        click("Save")
        assertTrue(repo.isVip("ann@example.org"))
        onNodeWithContentDescription("Remove ann@example.org").performClick(); waitForIdle()
        assertTrue(repo.vips.isEmpty())

        deliver("Spam", from = "Spammer <spam@example.org>")
        // Blocking after the sync moves the existing mail away, and the next sync moves the new
        // mail too, leaving INBOX empty.
        main { repo.syncAll(); repo.block("spam@example.org") }
        deliver("More spam", from = "Spammer <spam@example.org>")
        main { repo.syncAll() }
        assertEquals(emptyList(), inServer("INBOX"))
        open(Screen.Rules)
        // The Rules page lists the blocked sender with an Unblock action.
        click("Unblock")
        assertFalse(repo.isBlocked("spam@example.org"))
        deliver("Not spam", from = "Spammer <spam@example.org>")
        main { repo.syncAll() }
        // After unblocking, new mail from the sender stays in INBOX.
        assertEquals(listOf("Not spam"), inServer("INBOX"))
    }

    @Test
    fun anIconNameTheFontLacksTakesOneGlyphsRoom() = runComposeUiTest {
        setContent {
            Row {
                // Both boxes hold a 24-size Icon and differ only in the name passed.
                Box(Modifier.testTag("has")) { Icon("inbox", size = 24f) }
                Box(Modifier.testTag("lacks")) { Icon("signature", size = 24f) }
            }
        }
        val has = onNodeWithTag("has").fetchSemanticsNode().size.width
        val lacks = onNodeWithTag("lacks").fetchSemanticsNode().size.width
        // The widths must be equal within one pixel, and the second must not be zero.
        assertTrue(lacks > 0 && kotlin.math.abs(has - lacks) <= 1, "$has vs $lacks")
    }
}
