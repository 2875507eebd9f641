/*
 * Drives the message sheets through SheetContent, backed by a real MailRepo that syncs from the
 * test mail server. Each test calls app() to build the repo in a temp directory, create the
 * special folders, deliver the given raw messages and sync. It then opens a sheet with sheets()
 * and presses rows by label with click(). Results are checked in one of three ways: through hooks
 * swapped into AppState (printHtml, saveFileAs), through repo state, or by reading subjects
 * straight from a server folder with onServer. The server is stopped after every test.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.Sheet
import app.lorlaro.mail.TestMail
import app.lorlaro.mail.data.Db
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.data.Platform
import app.lorlaro.mail.data.SortOrder
import app.lorlaro.mail.desktop.FilePrefs
import app.lorlaro.mail.mail.Discovered
import app.lorlaro.mail.mail.MailClient
import app.lorlaro.mail.mail.OAuthStore
import app.lorlaro.mail.mail.Secrets
import app.lorlaro.mail.mail.deliver
import app.lorlaro.mail.mail.textMail
import app.lorlaro.mail.ui.theme.LorlaroTheme
import app.lorlaro.mail.ui.theme.Snd
import app.lorlaro.mail.ui.theme.ThemeMode
import app.lorlaro.mail.ui.theme.UiFont
import java.io.File
import java.nio.file.Files
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.After
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The message sheets through SheetContent, on an app whose repo is signed in to a real IMAP server. */
@OptIn(ExperimentalTestApi::class)
class MessageSheetsTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own server and
     * directory; stop() shuts the server down.
     */
    private val server = TestMail.start()
    /**
     * Holds the secrets, prefs file, cache and database of the app under test, so no state leaks
     * between tests.
     */
    private val dir = Files.createTempDirectory("sheets").toFile()
    private val email = "me@localhost"

    @After
    fun stop() = server.stop()

    /**
     * Looks up the server-side user on each call; it exists only after TestMail.account has run
     * inside app().
     */
    private fun user() = server.userManager.getUserByEmail(email)

    /** Subjects in the server's folder [path]. */
    private fun onServer(path: String) = server.managers.imapHostManager.getFolder(user(), path)
        ?.let { f -> f.messageUids.map { f.getMessage(it).mimeMessage.subject } }.orEmpty()

    /** The app as the program makes it, signed in, with [mails] (RFC 822 texts) synced from the inbox. */
    private fun app(vararg mails: String): AppState = runBlocking(Dispatchers.Main) {
        // Secrets, prefs and cache all live in the same temp directory that the database uses.
        val secrets = Secrets(dir)
        val oauth = OAuthStore(FilePrefs(File(dir, "prefs.properties")), secrets)
        val cache = File(dir, "cache")
        // The client takes its tokens from oauth::accessToken; the empty Platform object keeps
        // only the interface's default members.
        val repo = MailRepo(Db(File(dir, "mail.db")), secrets, MailClient(secrets, cache, oauth::accessToken), cache, oauth, object : Platform {})
        // Loads persisted state from the fresh database before any account is added.
        repo.load()
        val t = TestMail.account(server, email)
        // These folders are created on the server before the sync, so the Junk, Archive and Trash
        // moves in the tests have somewhere to go.
        listOf("Sent", "Drafts", "Trash", "Archive", "Junk").forEach { server.managers.imapHostManager.createMailbox(user(), it) }
        // Delivered before syncAll, so the first sync brings every given message into
        // repo.messages.
        mails.forEach { deliver(server, email, it) }
        val d = Discovered(t.imap, t.smtp, null, source = "test")
        // verify checks the password against the discovered servers, and its imap result goes into
        // addAccount; getOrThrow fails setup if verification fails, and syncAll then runs for the
        // new account's id.
        repo.syncAll(repo.addAccount(email, "Me", d, repo.verify(d, "secret").getOrThrow().imap, "secret").id)
        // The SupervisorJob keeps one failed child coroutine from cancelling the whole app scope.
        AppState(CoroutineScope(SupervisorJob() + Dispatchers.Main), repo, listOf(Screen.Inbox()))
    }

    /**
     * single throws when no cached message, or more than one, has this subject, so the subjects in
     * each test must differ.
     */
    private fun AppState.id(subject: String) = repo.messages.single { it.subject == subject }.id

    /** Shows the open sheet of [app], opened as [first]. */
    private fun ComposeUiTest.sheets(app: AppState, first: Sheet) {
        // The sheet is set before setContent, and the content reads app.sheet, so a later
        // showSheet redraws the same host with the new sheet.
        app.showSheet(first)
        // When an action closes the sheet, app.sheet is null and nothing is drawn.
        setContent { LorlaroTheme(ThemeMode.Light, UiFont.Figtree) { app.sheet?.let { SheetContent(app, it) } } }
    }

    /**
     * Scrolling first reaches rows that lie below a long sheet's visible area; waitForIdle lets
     * the click's work and recomposition settle.
     */
    private fun ComposeUiTest.click(text: String) { onNodeWithText(text).performScrollTo().performClick(); waitForIdle() }

    @Test
    fun messageActionsPrintSaveShowTheSourceFollowUpAndMarkTheSenderVip() = runComposeUiTest {
        // Plans comes from textMail's default sender and Other from Bob, so the VIP steps touch
        // only the default sender's address.
        val app = app(textMail("Plans", "The plan is ready."), textMail("Other", from = "Bob <bob@example.test>"))
        val id = app.id("Plans")
        val printed = mutableListOf<String>()
        val saved = mutableListOf<File>()
        // Swapping these hooks captures the printed HTML and the saved file without any dialog.
        app.printHtml = { _, html -> printed += html }
        app.saveFileAs = { f, _ -> saved += f }
        sheets(app, Sheet.MessageActions(id))
        click("Print")
        // Printing and saving run asynchronously, so the test polls for up to ten seconds.
        waitUntil(timeoutMillis = 10_000) { printed.isNotEmpty() }
        assertTrue("The plan is ready." in printed.single())
        // Each action closes the sheet, so the sheet is reopened before the next click.
        app.showSheet(Sheet.MessageActions(id)); click("Save as .eml")
        waitUntil(timeoutMillis = 10_000) { saved.isNotEmpty() }
        assertTrue("Subject: Plans" in saved.single().readText())
        app.showSheet(Sheet.MessageActions(id)); click("View source")
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag("source")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Subject: Plans", substring = true).assertExists()
        app.showSheet(Sheet.MessageActions(id)); click("Follow up")
        // Follow up puts exactly this message into the Inbox's followup view.
        assertEquals(listOf(id), mailbox(app, Screen.Inbox("followup")).map { it.id })
        app.showSheet(Sheet.MessageActions(id)); click("Add sender to VIPs")
        // Once the sender is a VIP, the same sheet offers the remove row instead, which empties
        // the set again.
        assertEquals(listOf("ann@example.test"), app.repo.vips.toList())
        app.showSheet(Sheet.MessageActions(id)); click("Remove sender from VIPs")
        assertTrue(app.repo.vips.isEmpty())
    }

    @Test
    fun spamGoesToJunkOnTheServerAndUndoBringsItBack() = runComposeUiTest {
        val app = app(textMail("Offer"))
        val id = app.id("Offer")
        sheets(app, Sheet.MessageActions(id))
        click("Report spam")
        // Reporting spam drops the message from the local cache at once, before the server move
        // happens.
        assertNull(app.repo.message(id))
        // The toast's undo puts it back; the check runs on Main, where the repo runs.
        app.toast!!.undo!!()
        waitUntil(timeoutMillis = 10_000) { runBlocking(Dispatchers.Main) { app.repo.message(id) != null } }
        app.showSheet(Sheet.MessageActions(id)); click("Report spam")
        // The second report is not undone, so the message ends up in Junk on the server and INBOX
        // is left empty.
        waitUntil(timeoutMillis = 15_000) { onServer("Junk") == listOf("Offer") }
        assertEquals(emptyList(), onServer("INBOX"))
    }

    @Test
    fun blockingAndCleaningUpASenderMoveTheirInboxMail() = runComposeUiTest {
        val app = app(textMail("One"), textMail("Two"), textMail("Three", from = "Bob <bob@example.test>"))
        sheets(app, Sheet.SenderCleanup("ann@example.test", "Ann"))
        // The cleanup sheet counts only this sender's inbox mail: One and Two, but not Bob's
        // Three.
        onNodeWithText("2 messages in Inbox").assertExists()
        click("Archive all")
        // Sorted because the order in which the server receives the moved messages is not fixed.
        waitUntil(timeoutMillis = 15_000) { onServer("Archive").sorted() == listOf("One", "Two") }
        app.showSheet(Sheet.MessageActions(app.id("Three"))); click("Block sender")
        waitUntil(timeoutMillis = 15_000) { onServer("Trash") == listOf("Three") }
        // Blocking both moves the sender's message to Trash and records the address in the repo.
        assertTrue(app.repo.isBlocked("bob@example.test"))
    }

    @Test
    fun anAttachmentSavedFromItsSheetHasTheOriginalBytes() = runComposeUiTest {
        // Holds every byte value once (0 to 127, then 128 to 255 wrapping to -128 to -1), so any
        // damage in encoding or decoding shows up in the comparison.
        val bytes = ByteArray(256) { it.toByte() }
        // Swaps textMail's plain body for a multipart/mixed body with a text part and a base64
        // attachment; the swap takes effect only if the generated text contains exactly that plain
        // part.
        val app = app(
            textMail("Data", extra = "").replace("Content-Type: text/plain; charset=UTF-8\r\n\r\nHello there\r\n",
                "Content-Type: multipart/mixed; boundary=\"b\"\r\n\r\n--b\r\nContent-Type: text/plain\r\n\r\nSee it.\r\n" +
                    "--b\r\nContent-Type: application/octet-stream; name=\"all.bin\"\r\nContent-Transfer-Encoding: base64\r\n" +
                    "Content-Disposition: attachment; filename=\"all.bin\"\r\n\r\n${Base64.getMimeEncoder().encodeToString(bytes)}\r\n--b--\r\n"),
        )
        val m = app.repo.message(app.id("Data"))!!
        // Fetching the body yields the attachment info that the attachment sheet is opened with.
        val info = runBlocking { app.repo.body(m).getOrThrow() }.attachments.single()
        val saved = mutableListOf<File>()
        app.saveFileAs = { f, _ -> saved += f }
        sheets(app, Sheet.AttachmentActions(m.id, info))
        click("Save as")
        waitUntil(timeoutMillis = 10_000) { saved.isNotEmpty() }
        // The saved file must match the original bytes exactly.
        assertContentEquals(bytes, saved.single().readBytes())
    }

    @Test
    fun aNewFolderFromTheMoveSheetIsMadeOnTheServerAndTakesTheMessage() = runComposeUiTest {
        val app = app(textMail("Keep"))
        sheets(app, Sheet.Move(listOf(app.id("Keep"))))
        click("New folder")
        // After New folder, the sheet's only text field is the folder name.
        onNode(hasSetTextAction()).performTextInput("Projects")
        click("Create")
        // Creating the folder from the Move sheet also moves the message into it on the server.
        waitUntil(timeoutMillis = 15_000) { onServer("Projects") == listOf("Keep") }
        assertEquals(emptyList(), onServer("INBOX"))
    }

    @Test
    fun textInputAndPickHandTheirChoiceToTheirCallers() = runComposeUiTest {
        val app = testApp()
        setContent {
            LorlaroTheme(ThemeMode.Light, UiFont.Figtree) {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // These settings rows open the text-input and pick sheets, and SheetContent in
                    // the same column draws whichever sheet is open, so its rows can be clicked.
                    QuickReplies(app.repo, Snd.c, app)
                    with(AppearanceListSettings(app.settings, app)) { invoke() }
                    app.sheet?.let { SheetContent(app, it) }
                }
            }
        }
        click("Add quick reply")
        onNode(hasSetTextAction()).performTextInput("On my way")
        click("Save")
        // The saved text is appended as the last quick reply.
        assertEquals("On my way", app.repo.quickReplies.last())
        click("Sort")
        click("Sender")
        assertEquals(SortOrder.Sender, app.settings.sort)
        // Picking a choice sets the sort order and closes the sheet.
        assertNull(app.sheet)
    }
}
