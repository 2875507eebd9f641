/*
 * Tests the search screen and the query language under it. The screen test fills the shared
 * desktop repo with messages and a recent search. It opens a search on the app's screen stack and
 * drives the scope choice, query swaps and recent-search picks through the composed app. The
 * parser tests check how Query.parse sorts filters from free words, lowercases values, and turns
 * dates and sizes into numbers. They also check that matches needs every filter and word to fit.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import app.lorlaro.mail.Screen
import app.lorlaro.mail.Sheet
import app.lorlaro.mail.ui.LorlaroApp
import app.lorlaro.mail.ui.deskApp
import app.lorlaro.mail.ui.deskMsg
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class SearchTest {
    private val app = deskApp()
    private val repo = app.repo

    @Test
    fun theSearchScreenListsLocalMatchesAndKeepsRecentSearches() = runComposeUiTest {
        repo.messages += listOf(deskMsg("m1", flagged = true), deskMsg("m2"), deskMsg("p1", folder = "Projects"))
        repo.addRecentSearch("older search")
        // A null account searches all accounts, and of the three messages only m1 is flagged, so
        // only its subject shows.
        app.push(Screen.Search(null, "is:flagged"))
        setContent { LorlaroApp(app) }
        onNodeWithText("Subject m1").assertExists()
        onNodeWithText("Subject m2").assertDoesNotExist()
        // The scope label reads "All accounts" while the account is null, and tapping it opens the
        // scope sheet.
        onNodeWithText("All accounts").performClick()
        waitForIdle()
        assertEquals(Sheet.SearchScope, app.sheet)
        onNodeWithText("Work").performClick()
        waitForIdle()
        // Picking an account swaps only the scope, here to the id a1, and keeps the query text.
        assertEquals(Screen.Search("a1", "is:flagged"), app.top)
        // The folder filter finds "Projects" although the query names it in lower case.
        app.replace(Screen.Search(null, "folder:projects"))
        waitForIdle()
        onNodeWithText("Subject p1").assertExists()
        app.replace(Screen.Search())
        waitForIdle()
        onNodeWithText("older search").performClick()
        waitForIdle()
        // Tapping a recent search runs it, and no seeded message holds those words, so the
        // empty-result text shows.
        onNodeWithText("No matches on this device").assertExists()
    }

    // ---- the query language ----

    @Test
    fun theParserSplitsFiltersFromFreeWords() {
        val q = Query.parse("from:Ann to:bob subject:\"Q3 plan\" has:attachment is:unread is:starred is:vip " +
            "before:2024-02-01 after:2024-01-01 in:Archive larger:1.5m hello \"two words\" size:big")
        assertEquals("ann", q.from)
        assertEquals("bob", q.to)
        assertEquals("q3 plan", q.subject)
        assertTrue(q.hasAtt && q.unread && q.flagged && q.vip)
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        assertEquals(day.parse("2024-02-01").time, q.before)
        assertEquals(day.parse("2024-01-01").time, q.after)
        assertEquals("archive", q.folder)
        // 1.5m counts in binary units: 1.5 × 1024 × 1024 = 1,572,864 bytes.
        assertEquals(1_572_864L, q.larger)
        // Quoted words lose their quotes, and size:big, a filter the parser does not know, stays
        // as plain text.
        assertEquals("hello two words size:big", q.text)
        assertFalse(q.empty)
        assertTrue(Query.parse("  ").empty)
        // An unreadable date drops the filter without turning it into text, so the query stays
        // empty.
        assertTrue(Query.parse("before:junk").empty)
    }

    @Test
    fun aMessageMatchesWhenEveryFilterAndWordFits() {
        val m = deskMsg("x", flagged = true)
        assertTrue(Query.parse("ann subject x").matches(m))
        assertTrue(Query.parse("from:example.org is:flagged").matches(m))
        assertFalse(Query.parse("is:unread has:attachment").matches(m))
        assertFalse(Query.parse("from:bob").matches(m))
        assertTrue(Query.parse("folder:inbox").matches(m))
        assertFalse(Query.parse("folder:archive").matches(m))
        // The sample message is larger than 50 bytes but not larger than 1k, which is 1024 bytes.
        assertTrue(Query.parse("larger:50").matches(m))
        assertFalse(Query.parse("larger:1k").matches(m))
        // is:vip fails unless the caller passes vip = true for the sender.
        assertNull(Query.parse("is:vip").takeIf { it.matches(m) })
        assertTrue(Query.parse("is:vip").matches(m, vip = true))
    }
}
