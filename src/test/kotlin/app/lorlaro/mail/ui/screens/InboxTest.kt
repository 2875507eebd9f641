/*
 * Tests the inbox list and the functions behind it, with no database or server. The fixtures are
 * testApp, which builds an in-memory repo with account a1 and its four folders; account and msg,
 * which build records with defaults; and noon, which places mail on whole days. Two tests render
 * InboxScreen inside LorlaroTheme and click rows. The rest call inboxView, mailbox, boxDrafts,
 * selectRange, toggleSelect and initials directly and compare ids. Settings change through
 * app.set, and the lists are filled by adding to repo.accounts, repo.messages, repo.outgoing and
 * repo.vips.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.height
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.Folder
import app.lorlaro.mail.data.FolderRole
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.data.Message
import app.lorlaro.mail.data.OutState
import app.lorlaro.mail.data.Outgoing
import app.lorlaro.mail.data.Platform
import app.lorlaro.mail.data.Security
import app.lorlaro.mail.data.ServerConfig
import app.lorlaro.mail.data.SortOrder
import app.lorlaro.mail.ui.DeskState
import app.lorlaro.mail.ui.Fmt
import app.lorlaro.mail.ui.Item
import app.lorlaro.mail.ui.theme.Density
import app.lorlaro.mail.ui.theme.LorlaroTheme
import app.lorlaro.mail.ui.theme.ThemeMode
import app.lorlaro.mail.ui.theme.UiFont
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** A repo without database or server, and an app over it at All Inboxes. */
internal fun testApp(): AppState {
    // Each of the five leading arguments is null, so the repo holds only what tests add to its
    // lists.
    val repo = MailRepo(null, null, null, null, null, object : Platform {})
    repo.accounts += account("a1")
    repo.folders += listOf(
        Folder("a1", "INBOX", "Inbox", FolderRole.Inbox), Folder("a1", "Sent", "Sent", FolderRole.Sent),
        Folder("a1", "Drafts", "Drafts", FolderRole.Drafts), Folder("a1", "Trash", "Trash", FolderRole.Trash),
    )
    // The Unconfined scope runs launched work right where it is started.
    return AppState(CoroutineScope(Dispatchers.Unconfined), repo, listOf(Screen.Inbox()))
}

internal fun account(id: String, inAll: Boolean = true): Account {
    // The same ServerConfig is passed twice, and its address on port 1 is only there to fill the
    // record.
    val server = ServerConfig("127.0.0.1", 1, Security.NONE, "$id@localhost")
    return Account(id, "$id@localhost", "Me", id, 0xFF2072D5.toInt(), server, server, includeInAll = inAll)
}

/**
 * The uid is id.hashCode(), and the Message-ID is "<id@x>". This lets inReplyTo = "<a@x>" link a
 * message to msg("a"), and lets a draft's draftMessageId point at it. Each message is unread by
 * default, in a1's INBOX, from Ann Lee.
 */
internal fun msg(
    id: String, date: Long, from: String = "Ann Lee", email: String = "ann@example.org", folder: String = "INBOX",
    acct: String = "a1", unread: Boolean = true, bulk: Boolean = false, inReplyTo: String? = null,
    flagged: Boolean = false, snoozedUntil: Long? = null, followUp: Long? = null,
) = Message(
    id, acct, folder, id.hashCode().toLong(), from, email, listOf("me@localhost"), emptyList(), null,
    "Subject $id", "Preview $id", date, unread, flagged, false, 0, "<$id@x>", inReplyTo, null, bulk, 100,
    snoozedUntil, followUp,
)

/** Noon of the day [daysAgo] before today. */
private fun noon(daysAgo: Int): Long = Calendar.getInstance().apply {
    // Only the hour and minute are set. Seconds and milliseconds keep the current time, so two
    // calls for the same day can differ by a few milliseconds.
    add(Calendar.DAY_OF_YEAR, -daysAgo); set(Calendar.HOUR_OF_DAY, 12); set(Calendar.MINUTE, 0)
}.timeInMillis

@OptIn(ExperimentalTestApi::class)
class InboxTest {
    private val app = testApp()
    private val repo = app.repo

    @Test
    fun theInboxListsItsMailByDayAndAClickOpensAndMarksRead() = runComposeUiTest {
        val now = System.currentTimeMillis()
        // The reply links to first through "<first@x>". old is 40 × 86_400_000 = 3_456_000_000 ms
        // back, so it falls under a different day heading.
        repo.messages += listOf(
            msg("first", now - 3_600_000), msg("reply", now - 60_000, inReplyTo = "<first@x>"),
            msg("old", now - 40L * 86_400_000, from = "Bob"),
        )
        // The screen starts Compact, so the row height measured below is the smaller one to
        // compare against.
        repo.density = Density.Compact
        setContent { LorlaroTheme(ThemeMode.Light, UiFont.Figtree, repo.density) { InboxScreen(app, Screen.Inbox()) } }
        onNodeWithText(Fmt.group(now - 60_000)).assertExists()
        onNodeWithText(Fmt.group(now - 40L * 86_400_000)).assertExists()
        // The conversation shows once, by its newest message, with its count.
        onNodeWithTag("row:reply").assertExists()
        onNodeWithTag("row:first").assertDoesNotExist()
        onNodeWithText("2").assertExists()
        // The list order has one id for the conversation, reply, and then old, newest first.
        assertEquals(listOf("reply", "old"), app.listOrder)
        // The rows follow the chosen density.
        val compact = onNodeWithTag("row:old").getUnclippedBoundsInRoot().height
        // The content lambda reads repo.density, so this change redraws the rows with the new
        // spacing.
        repo.density = Density.Spacious
        waitForIdle()
        assertTrue(onNodeWithTag("row:old").getUnclippedBoundsInRoot().height > compact)
        onNodeWithTag("row:old").performClick()
        // The test polls on Main for up to 5 seconds until the opened message is marked read.
        waitUntil(timeoutMillis = 5_000) { runBlocking(Dispatchers.Main) { repo.message("old")?.unread == false } }
        assertEquals(Screen.Message("old"), app.top)
    }

    @Test
    fun openingLeavesMailUnreadWhenTheSettingIsOff() = runComposeUiTest {
        app.set { it.copy(markReadOnOpen = false) }
        repo.messages += msg("m", System.currentTimeMillis())
        setContent { LorlaroTheme(ThemeMode.Light, UiFont.Figtree) { InboxScreen(app, Screen.Inbox()) } }
        onNodeWithTag("row:m").performClick()
        waitForIdle()
        assertEquals(Screen.Message("m"), app.top)
        assertTrue(repo.message("m")!!.unread)
    }

    @Test
    fun shiftSelectsARangeFromTheAnchorAndCtrlTogglesOne() {
        // DeskState is driven directly here, without any UI.
        val st = DeskState()
        val order = listOf("m1", "m2", "m3", "m4")
        // A plain click opened m2 (the anchor); Shift+click on m4 takes m2..m4.
        st.anchor = "m2"
        // The arguments are the clicked row and then the open message. The range runs from the
        // anchor m2 to m4 by their places in order.
        selectRange(st, order, "m4", "m2")
        assertEquals(listOf("m2", "m3", "m4"), st.sel.toList())
        // Upwards works the same way, and a new range replaces the old one.
        selectRange(st, order, "m1", "m2")
        assertEquals(listOf("m1", "m2"), st.sel.toList())
        // Ctrl+click on a selected row removes it, and the anchor stays m2.
        toggleSelect(st, order, "m2", "m2")
        assertEquals(listOf("m1"), st.sel.toList())
        assertEquals("m2", st.anchor)
        // Ctrl+click with nothing selected starts from the open message.
        st.sel.clear()
        // With nothing selected, the open m1 is kept as well as the clicked m3.
        toggleSelect(st, order, "m3", "m1")
        assertEquals(listOf("m1", "m3"), st.sel.toList())
        // Without an anchor or open message a range is the row alone.
        val fresh = DeskState()
        selectRange(fresh, order, "m3", null)
        assertEquals(listOf("m3"), fresh.sel.toList())
    }

    @Test
    fun focusedInboxSetsBulkMailAsideButKeepsVips() {
        // With threading off, each message is its own row, so the tabs can be compared by id.
        app.set { it.copy(threading = false) }
        repo.vips += "vip@example.org"
        repo.messages += listOf(
            msg("person", noon(0)), msg("news", noon(0), bulk = true),
            msg("vipNews", noon(0), email = "vip@example.org", bulk = true),
        )
        val box = Screen.Inbox()
        // Bulk mail goes to Other unless its sender is in repo.vips. Such mail stays in Focused
        // and also appears under VIP.
        assertEquals(setOf("person", "vipNews"), inboxView(app, box, TabFocused).list.map { it.id }.toSet())
        val other = inboxView(app, box, TabOther)
        assertEquals(listOf("news"), other.list.map { it.id })
        assertEquals(1, other.otherCount)
        assertEquals(listOf("vipNews"), inboxView(app, box, TabVip).list.map { it.id })
        // With the setting off there is no split: everything shows.
        app.set { it.copy(focusedInbox = false) }
        assertEquals(3, inboxView(app, box, TabFocused).list.size)
    }

    @Test
    fun theToolbarsLabelFilterNarrowsTheList() {
        repo.messages += listOf(msg("read", noon(0), unread = false), msg("new", noon(0)), msg("star", noon(0), unread = false, flagged = true))
        app.inboxFilter = "unread"
        assertEquals(listOf("new"), inboxView(app, Screen.Inbox(), TabFocused).list.map { it.id })
        app.inboxFilter = "flagged"
        assertEquals(listOf("star"), inboxView(app, Screen.Inbox(), TabFocused).list.map { it.id })
    }

    @Test
    fun conversationsShowOnceWithTheirCountUnlessThreadingIsOff() {
        // The chain is a, then b replying to a, then c replying to b. lone sits one minute before
        // b's noon, so with threading off it sorts between b and a.
        repo.messages += listOf(
            msg("a", noon(2)), msg("b", noon(1), inReplyTo = "<a@x>"), msg("c", noon(0), inReplyTo = "<b@x>"),
            msg("lone", noon(1) - 60_000),
        )
        val v = inboxView(app, Screen.Inbox(), TabFocused)
        assertEquals(listOf("c", "lone"), v.list.map { it.id })
        // The conversation is shown by its newest member c, and the count covers all three
        // messages.
        assertEquals(3, v.threadCount["c"])
        assertEquals(listOf(Item.Row(repo.message("c")!!, 3), Item.Row(repo.message("lone")!!, 1)), v.items().filterIsInstance<Item.Row>())
        app.set { it.copy(threading = false) }
        assertEquals(listOf("c", "b", "lone", "a"), inboxView(app, Screen.Inbox(), TabFocused).list.map { it.id })
    }

    @Test
    fun sortAndHeadingsFollowTheSetting() {
        app.set { it.copy(threading = false) }
        // now is passed to inboxView as the reference time, so the "Today" and "Yesterday" labels
        // depend on noon(0) and not on the clock at run time.
        val now = noon(0)
        repo.messages += listOf(
            msg("today", now - 60_000, from = "Zed"), msg("yesterday", noon(1), from = "amy"),
            msg("lastYear", now - 400L * 86_400_000, from = "Bob"),
        )
        val newest = inboxView(app, Screen.Inbox(), TabFocused, now)
        assertEquals(listOf("today", "yesterday", "lastYear"), newest.list.map { it.id })
        assertEquals(listOf("Today", "Yesterday", Fmt.group(now - 400L * 86_400_000, now)), newest.groups.map { it.first })
        assertEquals(Item.Head("Today"), newest.items().first())
        app.set { it.copy(sort = SortOrder.Oldest) }
        assertEquals(listOf("lastYear", "yesterday", "today"), inboxView(app, Screen.Inbox(), TabFocused, now).list.map { it.id })
        app.set { it.copy(sort = SortOrder.Sender) }
        val bySender = inboxView(app, Screen.Inbox(), TabFocused, now)
        // Sender groups sort without regard to case: "amy" comes before "Bob". A plain string sort
        // would put "Bob" first, because uppercase letters order before lowercase.
        assertEquals(listOf("amy", "Bob", "Zed"), bySender.groups.map { it.first })
    }

    @Test
    fun theDraftsFolderListsLocalDraftsFirstAndHidesTheirServerCopies() {
        // The draftMessageId matches msg("copy")'s Message-ID "<copy@x>", which ties this local
        // draft to its server copy.
        repo.outgoing += Outgoing("o1", "a1", listOf("bob@example.org"), emptyList(), emptyList(), "Plan", "Hi", draftMessageId = "<copy@x>")
        repo.outgoing += Outgoing("o2", "a1", emptyList(), emptyList(), emptyList(), "Queued", "", state = OutState.Queued)
        repo.messages += listOf(msg("copy", noon(0), folder = "Drafts"), msg("other", noon(0), folder = "Drafts"))
        val box = Screen.Inbox(null, "a1", "Drafts")
        val items = inboxView(app, box, null).items(boxDrafts(app, box))
        assertEquals(Item.Draft(repo.outgoing[0]), items.first())
        assertEquals(listOf("other"), items.filterIsInstance<Item.Row>().map { it.m.id })
        // boxDrafts gives nothing for a box that is not the Drafts folder.
        assertEquals(emptyList(), boxDrafts(app, Screen.Inbox(null, "a1")))
    }

    @Test
    fun mailboxesHoldWhatTheirNamesSay() {
        val later = System.currentTimeMillis() + 3_600_000
        repo.accounts += account("a2", inAll = false)
        repo.messages += listOf(
            msg("in", noon(0)), msg("snoozed", noon(0), snoozedUntil = later), msg("flag", noon(0), folder = "Sent", flagged = true),
            msg("binned", noon(0), folder = "Trash", flagged = true), msg("follow", noon(0), followUp = later),
            msg("elsewhere", noon(0), acct = "a2"),
        )
        fun ids(box: Screen.Inbox) = mailbox(app, box).map { it.id }.toSet()
        // All Inboxes leaves out snoozed mail, other folders, and accounts with includeInAll off,
        // but keeps follow-up mail that is still in the inbox.
        assertEquals(setOf("in", "follow"), ids(Screen.Inbox("all")))
        assertEquals(setOf("snoozed"), ids(Screen.Inbox("snoozed")))
        // Flagged leaves out binned, even though it is flagged, because it sits in Trash.
        assertEquals(setOf("flag"), ids(Screen.Inbox("flagged")))
        assertEquals(setOf("follow"), ids(Screen.Inbox("followup")))
        assertEquals(setOf("elsewhere"), ids(Screen.Inbox(null, "a2")))
        assertEquals(setOf("flag"), ids(Screen.Inbox(null, "a1", "Sent")))
        // An account's inbox hides snoozed mail until its time.
        assertFalse("snoozed" in ids(Screen.Inbox(null, "a1")))
    }

    @Test
    fun initialsTakeTheFirstAndLastWord() {
        assertEquals("AL", initials("Ann Lee"))
        // The parenthesised word is skipped and the trailing period dropped, so "Ann (Work) B."
        // gives AB. A one-word name gives one letter, and a blank name gives "?".
        assertEquals("AB", initials("Ann (Work) B."))
        assertEquals("D", initials("dora"))
        assertEquals("?", initials("  "))
    }
}
