/*
 * Drives the Compose screen and the Outbox through the whole app window, against a GreenMail
 * server, and then checks the raw messages that arrive in the server's mailboxes. Each test
 * instance builds its own MailRepo over a temporary folder, loads it, and adds one verified
 * account. The server already holds Sent and Drafts mailboxes when that account is added, and the
 * settings have the undo delay set to 0 and draft syncing off. The helpers divide the work:
 * mailFrom puts incoming mail on the server and syncs it, open pushes a screen and waits for its
 * Send button, waitFor polls repo or server state on the main dispatcher, and onServer reads back
 * whole messages. Tests type into tagged fields, click labelled nodes, then poll until the server
 * or the outgoing list shows the result.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import app.lorlaro.mail.AppState
import app.lorlaro.mail.ComposeMode
import app.lorlaro.mail.Screen
import app.lorlaro.mail.TestMail
import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.Attachment
import app.lorlaro.mail.data.Db
import app.lorlaro.mail.data.FileKind
import app.lorlaro.mail.data.Identity
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.data.OutState
import app.lorlaro.mail.data.Platform
import app.lorlaro.mail.data.SigLayout
import app.lorlaro.mail.data.Signature
import app.lorlaro.mail.mail.Discovered
import app.lorlaro.mail.mail.MailClient
import app.lorlaro.mail.mail.Secrets
import app.lorlaro.mail.ui.LorlaroApp
import com.icegreen.greenmail.util.GreenMailUtil
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The Compose screen and the Outbox in the app's window, with MailRepo as the program builds it against GreenMail. */
@OptIn(ExperimentalTestApi::class)
class ComposeTest {
    private val server = TestMail.start()
    /**
     * This folder holds the database, the cache, and the files the tests attach. The photo test
     * expects its shrunk copy to appear under small/ inside it.
     */
    private val dir = Files.createTempDirectory("compose").toFile()
    /**
     * The cache folder passed to MailClient and the one passed to the repo are the same path.
     */
    private val repo = Secrets(dir).let { s -> MailRepo(Db(File(dir, "mail.db")), s, MailClient(s, File(dir, "cache")) { null }, File(dir, "cache"), null, object : Platform {}) }
    private val a: Account = runBlocking(Dispatchers.Main) {
        repo.load()
        val t = TestMail.account(server)
        listOf("Sent", "Drafts").forEach { server.managers.imapHostManager.createMailbox(server.userManager.getUserByEmail("me@localhost"), it) }
        val d = Discovered(t.imap, t.smtp, null, source = "test")
        // getOrThrow makes setup fail at once if verify fails. Because of also, a is the added
        // Account. The settings change is a side step inside the same call.
        repo.addAccount("me@localhost", "Me", d, repo.verify(d, "secret").getOrThrow().imap, "secret").also { repo.updateSettings { s -> s.copy(undoSend = 0, syncDrafts = false) } }
    }
    /**
     * The app starts at the Inbox, with Main as its scope. Compose screens are pushed on top of
     * it.
     */
    private val app = AppState(CoroutineScope(Dispatchers.Main), repo, listOf(Screen.Inbox()))

    @After
    fun stop() = server.stop()

    /** Mail for [to] from [from] with an optional CSV attachment, then a sync. */
    private fun mailFrom(from: String, subject: String, withFile: Boolean = false) {
        // The body is either two plain lines, or a multipart/mixed message with boundary b that
        // carries a text part and a budget.csv attachment whose content is a,b.
        val body = if (!withFile) "Content-Type: text/plain\r\n\r\nLine one\r\nLine two" else
            "Content-Type: multipart/mixed; boundary=b\r\n\r\n--b\r\nContent-Type: text/plain\r\n\r\nSee the file\r\n" +
                "--b\r\nContent-Type: text/csv; name=budget.csv\r\nContent-Disposition: attachment; filename=budget.csv\r\n\r\na,b\r\n--b--"
        server.userManager.getUserByEmail("me@localhost").deliver(GreenMailUtil.newMimeMessage(
            "From: $from\r\nTo: me@localhost\r\nSubject: $subject\r\nMessage-ID: <$subject@example.test>\r\nMIME-Version: 1.0\r\n$body\r\n"))
        runBlocking(Dispatchers.Main) { repo.syncAll(a.id) }
    }

    /** The whole messages in [addr]'s [path] on the server. */
    private fun onServer(addr: String, path: String = "INBOX"): List<String> = server.userManager.getUserByEmail(addr)
        ?.let { u -> server.managers.imapHostManager.getFolder(u, path) }
        ?.let { f -> f.messageUids.map { GreenMailUtil.getWholeMessage(f.getMessage(it).mimeMessage) } }.orEmpty()

    private fun ComposeUiTest.open(s: Screen) {
        // The push runs on Main. The wait then passes once any node with the text Send is shown,
        // which is taken as the sign that the Compose screen is up.
        runBlocking(Dispatchers.Main) { app.push(s) }
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Send")).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * The condition runs on Main, so the repo lists are read where the app changes them. Unlike
     * open, it allows 30 seconds, to cover delivery over SMTP.
     */
    private fun ComposeUiTest.waitFor(what: () -> Boolean) = waitUntil(timeoutMillis = 30_000) { runBlocking(Dispatchers.Main) { what() } }

    @Test
    fun aNewMailToAPickedAndATypedRecipientArrivesWithFileSignatureBothPartsAndASentCopy() = runComposeUiTest {
        // Ann is known to the repo only through this synced mail, so typing "ann" later can offer
        // her as the suggestion.
        mailFrom("Ann Adams <ann@example.test>", "Lunch")
        repo.signatures += Signature("s1", "Work", SigLayout.Minimal, name = "Me Myself", title = "Tester")
        val file = File(dir, "report.csv").apply { writeText("x,y\n") }
        // The file picker is replaced so that choosing Files attaches report.csv without a dialog.
        app.pickFiles = { cb -> cb(listOf(file)) }
        // The "4 B" size label matches the file: "x,y\n" is 4 bytes.
        app.toAttachment = { f -> (f as File).let { Attachment(it.name, "4 B", FileKind.of(it.name, "text/csv"), it.path, "text/csv", it.length()) } }
        setContent { LorlaroApp(app) }
        open(Screen.Compose())
        onNodeWithTag("To").performTextInput("ann")
        onNodeWithTag("suggestion").performClick()
        // The trailing comma ends the typed address, so Bob becomes a second recipient next to the
        // picked Ann.
        onNodeWithTag("To").performTextInput("bob@example.test,")
        onNodeWithTag("subject").performTextInput("Plans")
        onNodeWithTag("body").performTextInput("Hello both")
        onNodeWithContentDescription("Attach").performClick()
        onNodeWithText("Files").performClick()
        onNodeWithText("Signature").performClick()
        onNodeWithText("Work").performClick()
        onNodeWithText("Send").performClick()
        // The test waits until Bob's copy has arrived and the outgoing list has emptied. After
        // that, Ann's copy and the Sent copy can be read at once.
        waitFor { onServer("bob@example.test").isNotEmpty() && repo.outgoing.isEmpty() }
        val got = onServer("ann@example.test").single()
        assertTrue("Ann Adams <ann@example.test>, bob@example.test" in got, got)
        // The signature shows up through its name, Me Myself. Both a text/plain and a text/html
        // part must be present.
        listOf("Subject: Plans", "text/plain", "text/html", "filename=report.csv", "Hello both", "Me Myself").forEach { assertTrue(it in got, it) }
        assertTrue("Subject: Plans" in onServer("me@localhost", "Sent").single())
    }

    @Test
    fun aQuotedNameWithACommaStaysOneRecipient() = runComposeUiTest {
        setContent { LorlaroApp(app) }
        open(Screen.Compose())
        onNodeWithTag("To").performTextInput("\"Lovelace, Ada\" <ada@example.com>, bob@example.org,")
        onNodeWithTag("subject").performTextInput("Names")
        onNodeWithText("Send").performClick()
        waitFor { onServer("bob@example.org").isNotEmpty() && repo.outgoing.isEmpty() }
        val got = onServer("ada@example.com").single()
        // The exact header, up to its CRLF, shows that the quoted display name kept its comma and
        // that two addresses went out, not three.
        assertTrue("To: \"Lovelace, Ada\" <ada@example.com>, bob@example.org\r\n" in got, got)
    }

    @Test
    fun aReplyQuotesUnderReAndAForwardFromAPickedAddressCarriesTheAttachment() = runComposeUiTest {
        mailFrom("Bob <bob@example.test>", "Budget", withFile = true)
        val m = repo.messages.single { it.subject == "Budget" }
        setContent { LorlaroApp(app) }
        // The reply names the synced message and the account. No recipient is typed; the assertion
        // on Bob's mailbox shows the reply reached the original sender.
        open(Screen.Compose(ComposeMode.Reply, replyTo = m.id, from = a.id))
        // The check waits for the quoted line of the original's text part before sending, so the
        // reply is not sent before the quote is there.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("> See the file", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Re: Budget").assertExists()
        onNodeWithText("Send").performClick()
        // With a second address the forward goes out from the one picked.
        runBlocking(Dispatchers.Main) { repo.updateAccount(repo.account(a.id)!!.copy(aliases = listOf(Identity("Team", "team@example.test")))) }
        open(Screen.Compose(ComposeMode.Forward, replyTo = m.id, from = a.id))
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("budget.csv")).fetchSemanticsNodes().isNotEmpty() }
        // Change opens the choice of sender, which now lists the alias added above.
        onNodeWithText("Change").performClick()
        onNodeWithText("team@example.test").performClick()
        onNodeWithTag("To").performTextInput("ann@example.test,")
        onNodeWithText("Send").performClick()
        waitFor { onServer("ann@example.test").isNotEmpty() && onServer("bob@example.test").isNotEmpty() }
        val reply = onServer("bob@example.test").single()
        // The In-Reply-To value is the Message-ID that mailFrom built from the subject.
        listOf("Subject: Re: Budget", "In-Reply-To: <Budget@example.test>", "> See the file").forEach { assertTrue(it in reply, it) }
        val fwd = onServer("ann@example.test").single()
        // The From header carries the alias's display name, so the forward left from the picked
        // address and not from the account's own address.
        assertTrue("Subject: Fwd: Budget" in fwd && "filename=budget.csv" in fwd && "From: Team <team@example.test>" in fwd, fwd)
    }

    @Test
    fun aReplyKeepsItsTextAndModeAcrossAPageOpenedOverComposeAndThenSends() = runComposeUiTest {
        mailFrom("Bob <bob@example.test>", "Budget")
        val m = repo.messages.single { it.subject == "Budget" }
        setContent { LorlaroApp(app) }
        open(Screen.Compose(ComposeMode.Reply, replyTo = m.id, from = a.id))
        onNodeWithTag("To").performTextInput("ann@example.test,")
        onNodeWithTag("body").performTextInput("Kept while away")
        // Settings is pushed over the Compose screen with text already typed. Send then
        // disappears, which shows the Compose screen is covered and not just redrawn.
        runBlocking(Dispatchers.Main) { app.push(Screen.Settings) }
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Send")).fetchSemanticsNodes().isEmpty() }
        onNodeWithContentDescription("Back").performClick()
        // After going Back, the body, the Reply mode, the subject and the added recipient must all
        // still be there.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Kept while away", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        listOf("Reply", "Re: Budget", "ann@example.test").forEach { onNodeWithText(it).assertExists() }
        onNodeWithText("Send").performClick()
        waitFor { onServer("ann@example.test").isNotEmpty() && onServer("bob@example.test").isNotEmpty() }
        val got = onServer("bob@example.test").single()
        listOf("Subject: Re: Budget", "In-Reply-To: <Budget@example.test>", "Kept while away").forEach { assertTrue(it in got, it) }
    }

    @Test
    fun undoKeepsADraftThatReopensWithItsTextAndSendLaterWaitsInTheOutboxUntilItsTime() = runComposeUiTest {
        // With a 30-second undo window the message waits as Queued, which gives the test time to
        // call undo.
        repo.updateSettings { it.copy(undoSend = 30) }
        setContent { LorlaroApp(app) }
        open(Screen.Compose())
        onNodeWithTag("To").performTextInput("bob@example.test,")
        onNodeWithTag("subject").performTextInput("Later")
        onNodeWithTag("body").performTextInput("Keep this text")
        onNodeWithText("Send").performClick()
        waitForIdle()
        assertEquals(OutState.Queued, repo.outgoing.single().state)
        // This calls the toast's undo action directly on Main instead of clicking a button. It
        // reuses the same outgoing entry, now back as a Draft.
        runBlocking(Dispatchers.Main) { app.toast!!.undo!!() }
        val id = repo.outgoing.single().also { assertEquals(OutState.Draft, it.state) }.id
        // Undo opened the draft again; closing keeps it, and it reopens with its text.
        waitUntil(timeoutMillis = 10_000) { app.top == Screen.Compose(draftId = id) }
        onNodeWithContentDescription("Close").performClick()
        waitForIdle()
        assertTrue(app.top is Screen.Inbox)
        open(Screen.Compose(draftId = id))
        onNodeWithText("Keep this text").assertExists()
        // The date picker is replaced with one that returns a time 3 seconds from now. The mail is
        // therefore still Queued and not yet on the server when the Outbox is checked, and
        // waitFor's 30 seconds cover the delivery.
        app.pickDateTime = { it(System.currentTimeMillis() + 3_000) }
        onNodeWithContentDescription("Send later").performClick()
        onNodeWithText("Pick a date and time").performClick()
        onNodeWithText("Schedule").performClick()
        runBlocking(Dispatchers.Main) { app.push(Screen.Outbox) }
        onNodeWithText("WAITING TO SEND").assertExists()
        assertEquals(OutState.Queued, repo.outgoing.single().state)
        assertTrue(onServer("bob@example.test").isEmpty())
        waitFor { onServer("bob@example.test").isNotEmpty() }
        assertTrue("Keep this text" in onServer("bob@example.test").single())
    }

    @Test
    fun aMailtoOpensComposeFilledInAndMailWithoutRecipientsIsKeptAsFailedUntilEditedAndDiscarded() = runComposeUiTest {
        setContent { LorlaroApp(app) }
        // The percent-escapes are decoded, so the subject and the body appear as "Hi there" and
        // "See you".
        runBlocking(Dispatchers.Main) { app.openMailto("mailto:bob@example.test?cc=ann@example.test&subject=Hi%20there&body=See%20you") }
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("See you")).fetchSemanticsNodes().isNotEmpty() }
        listOf("bob@example.test", "ann@example.test", "Hi there").forEach { onNodeWithText(it).assertExists() }
        // It is kept as a draft while it is written.
        waitFor { repo.outgoing.singleOrNull()?.subject == "Hi there" }
        // Clicking each recipient removes it, so this Send has nobody to go to. The test expects
        // that to end as a Failed outgoing entry rather than a lost one.
        onNodeWithText("bob@example.test").performClick()
        onNodeWithText("ann@example.test").performClick()
        onNodeWithText("Send").performClick()
        waitFor { repo.outgoing.singleOrNull()?.state == OutState.Failed }
        runBlocking(Dispatchers.Main) { app.push(Screen.Outbox) }
        onNodeWithText("Hi there").performClick()
        // Editing from the Outbox turns the Failed entry back into a Draft and reopens it with its
        // body.
        onNodeWithText("Edit (cancels the send)").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("See you")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(OutState.Draft, repo.outgoing.single().state)
        onNodeWithContentDescription("Discard").performClick()
        waitFor { repo.outgoing.isEmpty() }
    }

    @Test
    fun photosTooLargeForTheServerCanBeMadeSmaller() = runComposeUiTest {
        // The account's send limit is lowered to 200_000 bytes.
        runBlocking(Dispatchers.Main) { repo.updateAccount(a.copy(maxSend = 200_000)) }
        // The PNG has 1200×900 = 1_080_000 random pixels, which PNG compresses poorly, so the file
        // goes far past the limit. The seed 1 makes the image the same on every run.
        val img = java.awt.image.BufferedImage(1200, 900, java.awt.image.BufferedImage.TYPE_INT_RGB)
        val rnd = java.util.Random(1)
        for (x in 0 until 1200) for (y in 0 until 900) img.setRGB(x, y, rnd.nextInt())
        val png = File(dir, "photo.png").also { javax.imageio.ImageIO.write(img, "png", it) }
        setContent { LorlaroApp(app) }
        open(Screen.Compose(files = listOf(Attachment(png.name, "", FileKind.of(png.name, "image/png"), png.path, "image/png", png.length()))))
        onNodeWithText("accepts up to", substring = true).assertExists()
        onNodeWithText("Make photos smaller").performClick()
        waitUntil(timeoutMillis = 20_000) { onAllNodes(hasText("photo.jpg")).fetchSemanticsNodes().isNotEmpty() }
        // The shrunk copy is written as small/photo.jpg under the test folder and must be smaller
        // than the PNG. Its size is not compared with the limit.
        assertTrue(File(dir, "small/photo.jpg").length() < png.length())
    }
}
