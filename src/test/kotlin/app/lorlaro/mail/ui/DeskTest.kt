/*
 * Drives the mail UI and its desk actions over an in-memory app. deskApp builds an AppState whose
 * MailRepo has no stores behind it and holds one account "a1" with four folders, and deskMsg makes
 * messages for that account. The Compose tests add messages to the repo before setContent, click
 * or send keys through LorlaroApp, and then read app.top, app.sheet, app.stack and the repo to see
 * the outcome. The plain tests call DeskOps and the sidebar helpers directly on the same state.
 * Flag and read changes finish on the Swing thread, so each is followed by settle() before its
 * result is checked.
 */
package app.lorlaro.mail.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.Sheet
import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.Folder
import app.lorlaro.mail.data.FolderRole
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.data.Message
import app.lorlaro.mail.data.Platform
import app.lorlaro.mail.data.Security
import app.lorlaro.mail.data.ServerConfig
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** An app over a repo without database or server: one account "a1" with an inbox and two folders. */
internal fun deskApp(): AppState {
    // Every store argument is null, so accounts, folders and messages live only in the lists the
    // tests append to; the anonymous Platform compiles only because all of that interface's
    // members have defaults.
    val repo = MailRepo(null, null, null, null, null, object : Platform {})
    val server = ServerConfig("127.0.0.1", 1, Security.NONE, "me@localhost")
    // 0xFF2072D5 exceeds Int.MAX_VALUE, so Kotlin types it as a Long, and toInt() keeps its low 32
    // bits as a negative Int holding the same ARGB colour.
    repo.accounts += Account("a1", "me@localhost", "Me", "Work", 0xFF2072D5.toInt(), server, server)
    // listedFolders leaves the Inbox out, so the last test expects Archive, Trash and Projects in
    // that order.
    repo.folders += listOf(
        Folder("a1", "INBOX", "Inbox", FolderRole.Inbox), Folder("a1", "Archive", "Archive", FolderRole.Archive),
        Folder("a1", "Trash", "Trash", FolderRole.Trash), Folder("a1", "Projects", "Projects", FolderRole.Other),
    )
    // Dispatchers.Unconfined starts launched coroutines at once on the caller's thread, so most
    // state changes have landed by the next assertion.
    return AppState(CoroutineScope(Dispatchers.Unconfined), repo, listOf(Screen.Inbox())).apply { wide = true }
}

/**
 * The uid comes from id.hashCode(), so the same id always gives the same number; the date is one
 * minute back, and the message is unread unless told otherwise.
 */
internal fun deskMsg(id: String, unread: Boolean = true, flagged: Boolean = false, folder: String = "INBOX") = Message(
    id, "a1", folder, id.hashCode().toLong(), "Ann Lee", "ann@example.org", listOf("me@localhost"), emptyList(), null,
    "Subject $id", "Preview $id", System.currentTimeMillis() - 60_000, unread, flagged, false, 0, "<$id@x>", null, null,
    false, 100,
)

/** Lets the repo's flag changes (launched on the Swing thread) finish. */
private fun settle() = SwingUtilities.invokeAndWait {}

/**
 * JUnit makes a new instance for each test, so every test starts from its own deskApp with no
 * messages.
 */
@OptIn(ExperimentalTestApi::class)
class DeskTest {
    private val app = deskApp()
    private val repo = app.repo

    @Test
    fun theToolbarActsOnTheOpenMessageThroughDeskOps() = runComposeUiTest {
        repo.messages += listOf(deskMsg("m1"), deskMsg("m2"))
        // confirmDelete is set before the content is shown, so Delete opens a confirmation instead
        // of removing.
        app.set { it.copy(confirmDelete = true) }
        setContent { LorlaroApp(app) }
        onNodeWithText("Subject m1").performClick()
        waitForIdle()
        assertEquals(Screen.Message("m1"), app.top)
        onNodeWithContentDescription("Flag").performClick()
        settle(); waitForIdle()
        assertTrue(repo.message("m1")!!.flagged)
        onNodeWithContentDescription("Read or unread").performClick()
        settle(); waitForIdle()
        // Opening may already have marked m1 read, and the toggle flips it; with markReadOnOpen
        // true, m1 is read on open, unread after the click, and both sides are false.
        assertEquals(!app.settings.markReadOnOpen, !repo.message("m1")!!.unread)
        onNodeWithContentDescription("Delete").performClick()
        waitForIdle()
        onNodeWithText("Delete message?").assertExists()
        // Cancelling closes the sheet and keeps m1 in the repo.
        onNodeWithText("Cancel").performClick()
        waitForIdle()
        assertNull(app.sheet)
        assertTrue(repo.message("m1") != null)
    }

    @Test
    fun theSidebarListsTheBoxesAndTheAccountsFoldersAndOpensThem() = runComposeUiTest {
        repo.messages += listOf(deskMsg("m1"), deskMsg("p1", folder = "Projects"))
        // Hiding "followup" removes the Follow up box from the sidebar while Flagged stays; the
        // account's name shows in capitals as its header.
        app.set { it.copy(hiddenSmart = setOf("followup")) }
        setContent { LorlaroApp(app) }
        onNodeWithText("Flagged").assertExists()
        onNodeWithText("Follow up").assertDoesNotExist()
        onNodeWithText("WORK").assertExists()
        onNodeWithText("Projects").performClick()
        waitForIdle()
        assertEquals(Screen.Inbox(null, "a1", "Projects"), app.top)
        onNodeWithText("Subject p1").assertExists()
        // Clicking the account header hides its folder rows again, so Archive is no longer found.
        onNodeWithText("WORK").performClick()
        waitForIdle()
        onNodeWithText("Archive").assertDoesNotExist()
    }

    @Test
    fun withoutSideBySideOnePageShowsAtATimeAndTheDrawerPicksTheMailbox() = runComposeUiTest {
        repo.messages += listOf(deskMsg("m1"), deskMsg("p1", folder = "Projects"))
        // With twoPane off there is no sidebar; the Mailboxes button opens the drawer, and picking
        // a folder closes it.
        app.set { it.copy(twoPane = false) }
        setContent { LorlaroApp(app) }
        onNodeWithTag("sidebar").assertDoesNotExist()
        onNodeWithContentDescription("Mailboxes").performClick()
        waitForIdle()
        onNodeWithTag("drawer").assertExists()
        onNodeWithText("Projects").performClick()
        waitForIdle()
        assertFalse(app.drawerOpen)
        assertEquals(Screen.Inbox(null, "a1", "Projects"), app.top)
        onNodeWithText("Subject p1").performClick()
        waitForIdle()
        onNodeWithText("Subject m1").assertDoesNotExist()
        // Opening a message in this layout pushes it over the folder list, which is why m1's row
        // is gone and the stack holds two screens.
        assertEquals(listOf(Screen.Inbox(null, "a1", "Projects"), Screen.Message("p1")), app.stack.map { it.screen })
    }

    @Test
    @OptIn(androidx.compose.ui.InternalComposeUiApi::class)
    fun keysAndBackStepOutOfTheReaderSheetAndStack() = runComposeUiTest {
        repo.messages += listOf(deskMsg("m1"), deskMsg("m2"))
        app.set { it.copy(confirmDelete = true) }
        setContent { LorlaroApp(app) }
        val down = KeyEvent(Key.DirectionDown, KeyEventType.KeyDown)
        val delete = KeyEvent(Key.Delete, KeyEventType.KeyDown)
        // runOnIdle calls the key handler on the UI thread once the UI is idle; true means it took
        // the key, and Down opens a message.
        runOnIdle { assertTrue(DeskKeys.handler(down)) }
        waitForIdle()
        assertIs<Screen.Message>(app.top)
        app.readerFull = true
        // Back undoes one layer at a time: first the full reader, then the confirm sheet, then the
        // message itself, leaving the Inbox on top.
        runOnIdle { assertTrue(BackDispatcher.back(app)) }
        assertFalse(app.readerFull)
        runOnIdle { assertTrue(DeskKeys.handler(delete)) }
        waitForIdle()
        assertIs<Sheet.Confirm>(app.sheet)
        runOnIdle { BackDispatcher.back(app) }
        assertNull(app.sheet)
        runOnIdle { BackDispatcher.back(app) }
        assertEquals(Screen.Inbox(), app.top)
    }

    // ---- the rules the actions rest on ----

    @Test
    fun actionsTargetTheSelectionBeforeTheOpenMessage() {
        val ops = DeskOps(app, DeskState())
        // With no selection an action targets the open message, or nothing when none is open; once
        // a selection exists it wins.
        assertEquals(listOf("open"), ops.targets("open"))
        assertEquals(emptyList(), ops.targets(null))
        ops.st.sel += listOf("a", "b")
        assertEquals(listOf("a", "b"), ops.targets("open"))
    }

    @Test
    fun readAndFlagSettleAMixedBatchTheSameWay() {
        repo.messages += listOf(deskMsg("u", unread = true), deskMsg("r", unread = false, flagged = true))
        val ops = DeskOps(app, DeskState())
        // Read follows one rule for the whole batch: u is unread, so both end read; the next call
        // finds both read and makes both unread.
        ops.read(listOf("u", "r")); settle()
        assertFalse(repo.message("u")!!.unread)
        ops.read(listOf("u", "r")); settle()
        assertTrue(repo.message("u")!!.unread && repo.message("r")!!.unread)
        // Flag works the same way: r is flagged but u is not, so both become flagged, and a second
        // call clears both.
        ops.flag(listOf("u", "r")); settle()
        assertTrue(repo.message("u")!!.flagged && repo.message("r")!!.flagged)
        ops.flag(listOf("u", "r")); settle()
        assertFalse(repo.message("u")!!.flagged || repo.message("r")!!.flagged)
    }

    @Test
    fun deleteAsksFirstWhenSetAndMoveAndSnoozeOpenTheirSheets() {
        repo.messages += listOf(deskMsg("a"), deskMsg("b"))
        val ops = DeskOps(app, DeskState())
        app.set { it.copy(confirmDelete = true) }
        ops.remove(listOf("a", "b"), trash = true)
        val confirm = assertIs<Sheet.Confirm>(app.sheet)
        // The title counts the targets, and both messages stay in the repo until the dialog is
        // answered.
        assertEquals("Delete 2 messages?", confirm.title)
        assertEquals(2, repo.messages.size)
        ops.remove(emptyList(), trash = true)
        app.closeSheet()
        ops.move(listOf("a"))
        assertEquals(Sheet.Move(listOf("a")), app.sheet)
        ops.snooze(listOf("b"))
        assertEquals(Sheet.Snooze(listOf("b")), app.sheet)
    }

    @Test
    fun theSmartBoxesFollowHiddenSmartAndCountTheirWay() {
        repo.messages += listOf(
            deskMsg("u"), deskMsg("r", unread = false, flagged = true), deskMsg("t", folder = "Trash", flagged = true),
        )
        // Four smart boxes show by default in this order, and hiddenSmart takes out the named one.
        assertEquals(listOf("all", "flagged", "followup", "snoozed"), shownSmartBoxes(app))
        app.set { it.copy(hiddenSmart = setOf("snoozed")) }
        assertEquals(listOf("all", "flagged", "followup"), shownSmartBoxes(app))
        // All Inboxes counts unread mail; Flagged counts every flagged message outside the Trash.
        assertEquals(1, smartBoxCount(app, "all"))
        assertEquals(1, smartBoxCount(app, "flagged"))
        assertEquals(listOf("Archive", "Trash", "Projects"), listedFolders(repo, "a1").map { it.name })
    }
}
