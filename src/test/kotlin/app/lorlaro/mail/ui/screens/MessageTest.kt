/*
 * Tests the message reader and the HTML view without a mail server. Most tests seed a message and
 * its body straight into the repo of testApp, compose MessageScreen or HtmlBody, and check the
 * visible text, link clicks, navigation and queued replies. The invite constant is an iCalendar
 * request; the RSVP test uses it as is, and the calendar-export test uses it rewritten to all-day
 * dates. TestClipboard lets copying be checked without a desktop. The last test calls
 * RenderHtmlPage directly and checks the bitmap, link hit testing and text selection.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.withKeyDown
import androidx.compose.ui.text.AnnotatedString
import app.lorlaro.mail.Screen
import app.lorlaro.mail.data.Body
import app.lorlaro.mail.data.Invite
import app.lorlaro.mail.data.Rsvp
import app.lorlaro.mail.desktop.HtmlRender
import app.lorlaro.mail.desktop.IcsWriter
import app.lorlaro.mail.ui.HtmlBody
import app.lorlaro.mail.ui.RenderHtmlPage
import app.lorlaro.mail.ui.theme.DarkSnd
import app.lorlaro.mail.ui.theme.LightSnd
import app.lorlaro.mail.ui.theme.LorlaroTheme
import app.lorlaro.mail.ui.theme.ThemeMode
import app.lorlaro.mail.ui.theme.UiFont
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/**
 * iCalendar text whose lines end in CRLF, as the format uses; trimIndent strips the indentation
 * before the line ends are replaced. The attendee's NEEDS-ACTION status is what an RSVP reply
 * changes.
 */
private val invite = """
    BEGIN:VCALENDAR
    METHOD:REQUEST
    BEGIN:VEVENT
    UID:meeting-42@example.org
    SEQUENCE:0
    DTSTART:20261218T140000Z
    DTEND:20261218T150000Z
    SUMMARY:Planning meeting
    LOCATION:Room 4
    ORGANIZER;CN=Carol King:mailto:carol@example.org
    ATTENDEE;PARTSTAT=NEEDS-ACTION:mailto:a1@localhost
    END:VEVENT
    END:VCALENDAR
""".trimIndent().replace("\n", "\r\n")

/** A clipboard of its own, so copying works without a desktop. */
private class TestClipboard : ClipboardManager {
    // The last copied plain text, or null until something is copied.
    var text: String? = null
    override fun getText() = text?.let { AnnotatedString(it) }
    // Keeps only the plain text and drops any styling.
    override fun setText(annotatedString: AnnotatedString) { text = annotatedString.text }
}

@OptIn(ExperimentalTestApi::class)
class MessageTest {
    /**
     * A new instance for each test, so messages, bodies and the outbox start out empty.
     */
    private val app = testApp()
    private val repo = app.repo

    @Test
    fun theReaderRendersHtmlAndKeepsRemoteImagesBackUntilAsked() = runComposeUiTest {
        // The message and its body are put straight into the repo, so the reader never fetches
        // anything.
        repo.messages += msg("m", System.currentTimeMillis())
        repo.seedBody("m", Body("<p>Hello <b>there</b></p><img src=\"https://example.org/a.png\">", "Hello there", emptyList()))
        setContent { LorlaroTheme(ThemeMode.Light, UiFont.Figtree) { MessageScreen(app, "m") } }
        // The HTML is rendered asynchronously, so the test waits for the tagged body to appear.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag("htmlBody")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Subject m").assertExists()
        // Remote images are blocked by default, and the notice goes away once Show images is
        // pressed.
        onNodeWithText("Remote images are hidden.").assertExists()
        onNodeWithText("Show images").performClick()
        onNodeWithText("Remote images are hidden.").assertDoesNotExist()
    }

    @Test
    fun aYesToAnInviteQueuesTheReplyAndIsRemembered() = runComposeUiTest {
        repo.messages += msg("inv", System.currentTimeMillis(), from = "Carol King", email = "carol@example.org")
        repo.seedBody("inv", Body(null, "Join us.", emptyList(), invite))
        setContent { LorlaroTheme(ThemeMode.Light, UiFont.Figtree) { MessageScreen(app, "inv") } }
        // The RSVP buttons appear only after the invite has been parsed from the body.
        waitUntil(timeoutMillis = 5_000) { onAllNodes(androidx.compose.ui.test.hasText("Yes")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Planning meeting").assertExists()
        onNodeWithText("Yes").performClick()
        waitForIdle()
        // rsvpOf looks up the answer stored for this invite, which shows that the choice is
        // remembered.
        assertEquals(Rsvp.Accept, repo.rsvpOf(Invite.parse(invite)!!))
        val reply = repo.outgoing.single()
        // The reply is an iCalendar REPLY addressed to the organizer, with the attendee status set
        // to ACCEPTED.
        assertEquals("REPLY", reply.calendarMethod)
        assertEquals(listOf("Carol King <carol@example.org>"), reply.to)
        assertTrue(reply.calendar!!.contains("PARTSTAT=ACCEPTED"))
    }

    @Test
    fun aOneDayInviteAddedToTheCalendarEndsOnTheNextDay() {
        // Turns the event into an all-day one whose start and end fall on the same day.
        val oneDay = invite.replace("DTSTART:20261218T140000Z", "DTSTART;VALUE=DATE:20261218")
            .replace("DTEND:20261218T150000Z", "DTEND;VALUE=DATE:20261218")
        val ics = IcsWriter.event(Invite.parse(oneDay)!!)
        // The writer moves DTEND to the day after the start, since an iCalendar DATE end is
        // exclusive; without that shift the event would span zero days.
        assertTrue(ics.contains("DTSTART;VALUE=DATE:20261218\r\nDTEND;VALUE=DATE:20261219\r\n"), ics)
    }

    @Test
    fun aQuickReplyUnderTheMessageQueuesTheReply() = runComposeUiTest {
        repo.messages += msg("q", System.currentTimeMillis())
        repo.seedBody("q", Body(null, "Lunch?", emptyList()))
        repo.quickReplies += "Sounds good!"
        setContent { LorlaroTheme(ThemeMode.Light, UiFont.Figtree) { MessageScreen(app, "q") } }
        // Tapping the chip queues the reply at once, with no compose screen in between.
        onNodeWithText("Sounds good!").performClick()
        val reply = repo.outgoing.single()
        // The reply goes to the message's sender, and the subject gets a Re: prefix.
        assertEquals(listOf("Ann Lee <ann@example.org>") to "Re: Subject q", reply.to to reply.subject)
        assertTrue(reply.body.endsWith("Sounds good!"))
        assertEquals("Sending…", app.toast?.message)
    }

    @Test
    fun plainTextLinksOpenThroughTheApp() = runComposeUiTest {
        val opened = mutableListOf<String>()
        // Captures the URL instead of opening a browser.
        app.openUrl = { opened += it }
        repo.messages += msg("p", System.currentTimeMillis())
        repo.seedBody("p", Body(null, "https://example.org/spring", emptyList()))
        setContent { LorlaroTheme(ThemeMode.Light, UiFont.Figtree) { MessageScreen(app, "p") } }
        waitUntil(timeoutMillis = 5_000) { onAllNodes(androidx.compose.ui.test.hasText("https://example.org/spring")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("https://example.org/spring").performClick()
        assertEquals(listOf("https://example.org/spring"), opened)
    }

    @Test
    fun theRestOfTheConversationOpensFromTheReader() = runComposeUiTest {
        val now = System.currentTimeMillis()
        // b replies to a, and c has no link to either, so only a counts as the rest of b's
        // conversation.
        repo.messages += listOf(msg("a", now - 60_000), msg("b", now, inReplyTo = "<a@x>"), msg("c", now))
        repo.seedBody("b", Body(null, "Reply", emptyList()))
        // Pushed first so that the tap on the thread row can be seen in app.top.
        app.push(Screen.Message("b"))
        setContent { LorlaroTheme(ThemeMode.Light, UiFont.Figtree) { MessageScreen(app, "b") } }
        onNodeWithText("1 more in this conversation").assertExists()
        onNodeWithTag("thread:c").assertDoesNotExist()
        onNodeWithTag("thread:a").performClick()
        assertEquals(Screen.Message("a"), app.top)
    }

    @Test
    fun aGoneMessageSaysSo() = runComposeUiTest {
        // No message has this id.
        setContent { LorlaroTheme(ThemeMode.Light, UiFont.Figtree) { MessageScreen(app, "nope") } }
        onNodeWithText("This message is no longer here.").assertExists()
    }

    @Test
    fun htmlBodyLinksAndCopy() = runComposeUiTest {
        val links = mutableListOf<String>()
        val clip = TestClipboard()
        setContent {
            LorlaroTheme(ThemeMode.Light, UiFont.Figtree) {
                CompositionLocalProvider(LocalClipboardManager provides clip) {
                    // The link wraps a 300px-tall block, so a click at the centre of the node
                    // lands inside the link.
                    HtmlBody(
                        "<a href=\"https://example.org/x\"><div style=\"height:300px\">Big link text</div></a>",
                        allowRemote = false, dark = false, onLink = { links += it },
                    )
                }
            }
        }
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag("htmlBody")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("htmlBody").performClick()
        assertEquals(listOf("https://example.org/x"), links)
        // Ctrl+A selects all the text and Ctrl+C copies it to the test clipboard.
        onNodeWithTag("htmlBody").performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.A); pressKey(Key.C) } }
        assertEquals("Big link text", clip.text)
    }

    @Test
    fun theRenderStepLaysOutTextLinksAndDarkContent() = runBlocking {
        val html = "<p style=\"background:#ffeeaa\">Hi <a href=\"mailto:ann@example.org\">Ann</a></p><img src=\"https://example.org/a.png\">"
        // Renders the same HTML with the light or dark palette; RenderHtmlPage gives a suspend
        // step that is run with this scope, at a width of 400.
        fun render(dark: Boolean): HtmlRender.Page {
            val c = if (dark) DarkSnd else LightSnd
            return assertNotNull(runBlocking { RenderHtmlPage(html, 1f, false, dark, 1f, c, mutableStateOf(400))(this) })
        }
        val light = render(false)
        assertEquals("Hi Ann", light.text)
        // The bitmap is as wide as the width state passed in.
        assertEquals(400, light.bitmap.width)
        // Light mail keeps its white page; dark mail lets the theme show through.
        assertEquals(255, light.bitmap.toAwtImage().getRGB(398, 2) ushr 24)
        assertEquals(0, render(true).bitmap.toAwtImage().getRGB(398, 2) ushr 24)
        // The link answers at the position of its text; selecting all gives the text.
        val run = light.runs.last()
        assertEquals("mailto:ann@example.org", light.linkAt(run.x + 2, run.y + run.h / 2))
        // Selecting from Caret(0, 0) to the end covers the whole text.
        assertEquals("Hi Ann", light.textBetween(HtmlRender.Caret(0, 0), light.end))
    }
}
