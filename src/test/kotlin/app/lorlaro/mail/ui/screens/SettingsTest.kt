/*
 * Tests the settings screens end to end in the composed app. Most tests build a desktop app state,
 * open a settings screen and tap rows through tap. They then check the app state, its hooks, the
 * repo or files written to the temporary folder. Persistence is checked by loading a second repo
 * from the same database file, as a restart would. The push tests run a local test mail server
 * with a real MailClient and DesktopPlatform, and wait on PushStatus for the watch to go live or
 * off.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.swipeRight
import app.lorlaro.mail.AppInfo
import app.lorlaro.mail.AppState
import app.lorlaro.mail.PushStatus
import app.lorlaro.mail.Screen
import app.lorlaro.mail.Sheet
import app.lorlaro.mail.TestMail
import app.lorlaro.mail.TestTls
import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.Db
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.data.Message
import app.lorlaro.mail.data.NotifMode
import app.lorlaro.mail.data.Platform
import app.lorlaro.mail.data.SwipeAction
import app.lorlaro.mail.data.UpdateState
import app.lorlaro.mail.desktop.DesktopPlatform
import app.lorlaro.mail.desktop.DesktopUpdates
import app.lorlaro.mail.desktop.FilePrefs
import app.lorlaro.mail.desktop.Graphics
import app.lorlaro.mail.desktop.Notifier
import app.lorlaro.mail.mail.Discovered
import app.lorlaro.mail.mail.MailClient
import app.lorlaro.mail.mail.OAuthStore
import app.lorlaro.mail.mail.Secrets
import app.lorlaro.mail.mail.deliver
import app.lorlaro.mail.mail.textMail
import app.lorlaro.mail.ui.LorlaroApp
import app.lorlaro.mail.ui.deskApp
import app.lorlaro.mail.ui.deskMsg
import app.lorlaro.mail.ui.shownSmartBoxes
import app.lorlaro.mail.ui.theme.Density
import app.lorlaro.mail.ui.theme.ThemeMode
import java.io.File
import java.nio.file.Files
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class SettingsTest {
    /**
     * Holds the database, prefs, secrets, cache and graphics files that the tests of this instance
     * write.
     */
    private val dir = Files.createTempDirectory("settings").toFile()

    // The test certificate is trusted before any connection of this JVM sets up TLS.
    init { TestTls.keyStore }

    /** Taps the row titled [text], scrolled into view, and lets the screen settle. */
    private fun ComposeUiTest.tap(text: String) {
        // Rows lower on a page can be off screen, so the node is scrolled into view before the
        // click. Without the wait, the next assertion could run before recomposition.
        onNodeWithText(text).performScrollTo().performClick()
        waitForIdle()
    }

    /** A repo over a database in [dir] that notes the platform calls, loaded as a start would. */
    private fun dbRepo(calls: MutableList<String> = mutableListOf()) =
        MailRepo(Db(File(dir, "mail.db")), null, null, null, null, object : Platform {
            // Only the minutes are noted, so the test can check the order of reschedules without
            // the wifi flag.
            override fun rescheduleSync(minutes: Int, wifiOnly: Boolean) { calls += "rescheduleSync $minutes" }
        }).apply { runBlocking { load() } }

    @Test
    fun everySettingsRowOpensAScreenWithItsRows() = runComposeUiTest {
        val app = deskApp()
        app.push(Screen.Settings)
        setContent { LorlaroApp(app) }
        val rows = listOf(
            Triple("Appearance", Screen.Appearance, "Side-by-side reading"),
            Triple("Notifications", Screen.Notifications, "Quiet hours"),
            Triple("Swipe actions", Screen.Swipe, "Long swipe left"),
            Triple("Composing", Screen.Composing, "Send delay"),
            Triple("Smart mailboxes", Screen.SmartEdit, "Follow up"),
            Triple("Privacy", Screen.Privacy, "Clear search history"),
            Triple("App lock", Screen.AppLock, "Require unlock"),
            Triple("Sync and storage", Screen.Sync, "Clear downloaded content"),
            Triple("About Lorlaro", Screen.About, "Verified offline"),
        )
        // Each settings row must open its own screen, and that screen must show a row of its own.
        // Popping at the end returns to Settings for the next row.
        for ((row, screen, inside) in rows) {
            tap(row)
            assertEquals(screen, app.top)
            onNodeWithText(inside).assertExists()
            // The desktop app here cannot set up a lock, so turning the switch on is refused with
            // a toast.
            if (screen == Screen.AppLock) {
                // No platform gate here: the switch stays off and says what is missing.
                tap("Require unlock")
                assertFalse(app.settings.appLock)
                assertEquals(AppInfo.text.lockSetupShort, app.toast?.message)
            }
            app.pop(); waitForIdle()
        }
        tap("About Lorlaro"); tap("Open source licenses")
        assertEquals(Screen.Licenses, app.top)
        // The licence screen reads its text through readAsset, so this hook is set before jsoup is
        // tapped. It loads the file from the classpath and gives null when the resource is absent.
        app.readAsset = { path -> AppState::class.java.getResourceAsStream("/$path")?.use { String(it.readBytes()) } }
        tap("jsoup")
        onNodeWithText("The MIT License", substring = true).assertExists()
        // Every licence a library names ships with the program.
        for (lib in libs) assertNotNull(AppState::class.java.getResource("/${lib.file}"), lib.file)
    }

    @Test
    fun theUnlockSwitchTakesTheLockOnceItBecomesAvailableWhileTheRowIsShown() = runComposeUiTest {
        val app = deskApp()
        // can is Compose state, so setting it recomposes the section with the lock now available.
        // No new content has to be set.
        var can by mutableStateOf(false)
        // The row as the App lock page shows it; the device's lock is set up while it is shown.
        setContent { Column { AppLockScreenRequireUnlockSection(app.settings, can, app) } }
        // While can is false, the tap only shows the setup toast and leaves appLock off.
        onNodeWithText("Require unlock").performClick(); waitForIdle()
        assertEquals(AppInfo.text.lockSetupShort, app.toast?.message)
        can = true; waitForIdle()
        // The same row now takes the tap and turns the lock on, without leaving or reopening the
        // page.
        onNodeWithText("Require unlock").performClick(); waitForIdle()
        assertTrue(app.settings.appLock)
    }

    @Test
    fun changedSettingsActWhereTheyAreReadAndOutliveARestart() = runComposeUiTest {
        val calls = mutableListOf<String>()
        val repo = dbRepo(calls)
        // The accounts of the desktop sample are copied so the inbox has an account for m1 to show
        // under.
        repo.accounts += deskApp().repo.accounts
        repo.addRecentSearch("quarterly plan")
        // With Dispatchers.Unconfined, work launched on the app scope starts at once on the
        // calling thread.
        val app = AppState(CoroutineScope(Dispatchers.Unconfined), repo, listOf(Screen.Inbox())).apply { wide = true }
        repo.messages += deskMsg("m1")
        app.push(Screen.Appearance)
        setContent { LorlaroApp(app) }
        // Each picker is opened by its row, then the option is tapped by its label.
        tap("Theme"); tap("Dark")
        tap("Density"); tap("Compact")
        assertEquals(ThemeMode.Dark to Density.Compact, app.theme to app.density)
        app.replace(Screen.Swipe); waitForIdle()
        tap("Swipe right"); tap("Flag")
        app.replace(Screen.SmartEdit); waitForIdle()
        tap("Follow up")
        // Tapping a smart mailbox in the editor hides it, so it leaves the shown list.
        assertFalse("followup" in shownSmartBoxes(app))
        app.replace(Screen.Sync); waitForIdle()
        tap("Every hour"); tap("Every 15 minutes")
        // Each interval picked reschedules sync at once with its minutes, in the order tapped: one
        // hour is 60 and then 15.
        assertEquals(listOf("rescheduleSync 60", "rescheduleSync 15"), calls)
        app.replace(Screen.Privacy); waitForIdle()
        tap("Clear search history")
        assertTrue(repo.recentSearches.isEmpty())
        // The changed swipe now flags the row it is done on.
        app.root(Screen.Inbox()); waitForIdle()
        // The swipe-right action was set to Flag above, so a right swipe on the row flags m1.
        onNodeWithTag("row:m1").performTouchInput { swipeRight() }
        // invokeAndWait with an empty block returns only after events queued earlier on the Swing
        // thread have run. The flag check then sees the finished swipe.
        waitForIdle(); SwingUtilities.invokeAndWait {}
        assertTrue(repo.message("m1")!!.flagged)

        Thread.sleep(500) // the repo writes to the database in the background
        // A new repo over the same database file stands for a restart. Each value checked below
        // must have been written by the first repo.
        val again = dbRepo()
        assertEquals(ThemeMode.Dark to Density.Compact, again.theme to again.density)
        assertEquals(SwipeAction.Flag, again.settings.swipeR)
        assertEquals(setOf("followup"), again.settings.hiddenSmart)
        assertEquals(15, again.settings.syncMinutes)
        assertTrue(again.recentSearches.isEmpty())
    }

    @Test
    fun theRendererPickAndSmoothScrollingReachGraphicsProperties() = runComposeUiTest {
        // skiko.renderApi is read first, so the finally block can clear it if this test was the
        // one to set it.
        val api = System.getProperty("skiko.renderApi")
        Graphics.apply(dir)
        try {
            // The hooks as the desktop's wire() sets them.
            val app = deskApp().apply {
                graphicsMode = { Graphics.current() }
                setGraphicsMode = { Graphics.set(it) }
                smoothScroll = { Graphics.smoothScroll() }
                setSmoothScroll = { Graphics.setSmoothScroll(it) }
                restartApp = {}
            }
            app.push(Screen.Appearance)
            setContent { LorlaroApp(app) }
            tap("Renderer"); tap("software")
            tap("Smooth scrolling")
            // Both choices are read back from the file, so they have reached disk and not only
            // memory.
            val saved = Properties().apply { File(dir, "graphics.properties").inputStream().use { load(it) } }
            assertEquals("software" to "true", saved.getProperty("graphics") to saved.getProperty("smoothScroll"))
            onNodeWithText("software").assertExists()
            // A new renderer takes effect only after a restart, so the page asks for one.
            onNodeWithText("Restart to apply the renderer").assertExists()
        } finally {
            if (api == null) System.clearProperty("skiko.renderApi")
        }
    }

    @Test
    fun pushShowsNewMailWithoutASyncAndNoticesFollowTheMode() = runComposeUiTest {
        val server = TestMail.start()
        // SupervisorJob keeps a failing child, such as a push watch, from cancelling the rest of
        // the scope.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        // The notifier may be called off the test thread, so the list allows concurrent adds and
        // reads.
        val heard = CopyOnWriteArrayList<String>()
        try {
            val secrets = Secrets(dir)
            val oauth = OAuthStore(FilePrefs(File(dir, "prefs.properties")), secrets)
            // DesktopPlatform needs the repo, and the repo needs the platform. The lambda breaks
            // this cycle by reading repo only after it is assigned.
            lateinit var repo: MailRepo
            val platform = DesktopPlatform(scope) { repo }
            platform.notifier = object : Notifier {
                override fun newMail(account: Account, messages: List<Message>, preview: Boolean) { heard += messages.map { it.subject } }
                override fun sendFailed(title: String, text: String) {}
                override fun unreadChanged() {}
            }
            val cache = File(dir, "cache")
            repo = MailRepo(Db(File(dir, "mail.db")), secrets, MailClient(secrets, cache) { oauth.accessToken(it) }, cache, oauth, platform)
            val a = runBlocking(Dispatchers.Main) {
                repo.load()
                // Push and timed sync start off, so nothing watches the account until the test
                // taps Push.
                repo.updateSettings { it.copy(push = false, syncMinutes = 0) }
                val t = TestMail.account(server)
                val d = Discovered(t.imap, t.smtp, null, source = "test")
                repo.addAccount(t.email, "Me", d, repo.verify(d, "secret").getOrThrow().imap, "secret")
                    .also { repo.syncAll(it.id) }
            }
            // Inbox sits under Notifications on the stack, so the notifications page is what
            // shows.
            val app = AppState(scope, repo, listOf(Screen.Inbox(), Screen.Notifications))
            setContent { LorlaroApp(app) }
            // With mode None, the sync that brings in the first pushed mail gives no notice.
            tap("None")
            assertEquals(NotifMode.None, app.settings.notifMode)
            tap("Push")
            waitUntil(timeoutMillis = 20_000) { PushStatus.states[a.id] == PushStatus.State.Live }
            onNodeWithText("Live").assertExists()
            deliver(server, "me@localhost", textMail("Pushed one"))
            // The notice comes at the end of the sync that brought the mail in.
            waitUntil(timeoutMillis = 20_000) { runBlocking(Dispatchers.Main) { repo.messages.any { it.subject == "Pushed one" } && repo.syncing[a.id] != true } }
            tap("All new mail")
            deliver(server, "me@localhost", textMail("Pushed two"))
            waitUntil(timeoutMillis = 20_000) { runBlocking(Dispatchers.Main) { repo.messages.any { it.subject == "Pushed two" } } }
            waitUntil(timeoutMillis = 5_000) { heard.isNotEmpty() }
            // Only the second mail, which arrived under "All new mail", was heard.
            assertEquals(listOf("Pushed two"), heard)
            // A second tap on Push turns it off, which removes the account from the push states
            // and takes away the Live label.
            tap("Push")
            assertFalse(a.id in PushStatus.states)
            onNodeWithText("Live").assertDoesNotExist()
        } finally {
            scope.cancel(); server.stop()
        }
    }

    @Test
    fun aPushWatchWhoseLoginIsRefusedGivesUpAndSaysWhy() = runComposeUiTest {
        val server = TestMail.start()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        try {
            val secrets = Secrets(dir)
            val oauth = OAuthStore(FilePrefs(File(dir, "prefs.properties")), secrets)
            lateinit var repo: MailRepo
            val platform = DesktopPlatform(scope) { repo }
            val cache = File(dir, "cache")
            repo = MailRepo(Db(File(dir, "mail.db")), secrets, MailClient(secrets, cache) { oauth.accessToken(it) }, cache, oauth, platform)
            val t = TestMail.account(server)
            val (a, refusal) = runBlocking(Dispatchers.Main) {
                repo.load()
                repo.updateSettings { it.copy(push = false, syncMinutes = 0) }
                val d = Discovered(t.imap, t.smtp, null, source = "test")
                val a = repo.addAccount(t.email, "Me", d, repo.verify(d, "secret").getOrThrow().imap, "secret")
                // The password is changed on the server: the saved one is now refused.
                server.setUser(t.email, t.email, "changed")
                repo.syncAll(a.id)
                // The sync error is kept as the exact text that the push page must show later.
                a to assertNotNull(repo.account(a.id)?.syncError)
            }
            val app = AppState(scope, repo, listOf(Screen.Inbox(), Screen.Notifications))
            setContent { LorlaroApp(app) }
            tap("Push")
            // The watch's login is refused, so it ends Off and records the same error text as the
            // sync.
            waitUntil(timeoutMillis = 20_000) { PushStatus.states[a.id] == PushStatus.State.Off }
            assertEquals(refusal, PushStatus.errors[a.id])
            onNodeWithText(refusal).assertExists()
            // The account is saved with the new password, but the running state is still Off.
            runBlocking(Dispatchers.Main) { repo.updateServers(repo.account(a.id)!!, t.imap, t.smtp, "changed").getOrThrow() }
            // The first tap turns push off and the second turns it on again. This starts a new
            // watch with the new password, which goes live and clears the error.
            tap("Push")
            tap("Push")
            waitUntil(timeoutMillis = 20_000) { PushStatus.states[a.id] == PushStatus.State.Live }
            assertFalse(a.id in PushStatus.errors)
            onNodeWithText(refusal).assertDoesNotExist()
            tap("Push")
        } finally {
            scope.cancel(); server.stop()
        }
    }

    @Test
    fun theSoundSheetTakesDefaultSilenceOrASoundFileOfTheKnownTypes() = runComposeUiTest {
        val app = deskApp()
        var played = 0
        var picked: String? = null
        app.soundChanged = { played++ }
        // The picker hands back whatever path picked holds when Choose is tapped, always named
        // "Ding".
        app.pickSoundFile = { cb -> cb(picked, "Ding") }
        app.push(Screen.Notifications)
        setContent { LorlaroApp(app) }
        tap("Notification sound")
        assertEquals(Sheet.MailSound, app.sheet)
        // Silent is stored as "none", and the sound row shows the choice by its name.
        tap("Silent")
        assertEquals("none", app.settings.notifSound)
        onNodeWithText("Silent").assertExists()
        tap("Notification sound")
        picked = "/sounds/ding.mp3"
        tap("Choose a file...")
        // An mp3 is refused: the setting stays "none", the toast names the accepted types, and
        // soundChanged is not called.
        assertEquals("none", app.settings.notifSound)
        assertEquals(AppInfo.text.soundsFoot, app.toast?.message)
        picked = "/sounds/ding.WAV"
        tap("Choose a file...")
        // The upper-case .WAV is accepted, so the extension check ignores case.
        assertEquals("/sounds/ding.WAV" to "Ding", app.settings.notifSound to app.settings.notifSoundName)
        // Two calls, one for Silent and one for the WAV file, and none for the refused mp3.
        assertEquals(2, played)
        onNodeWithText("Ding").assertExists()
    }

    @Test
    fun anUpdateCheckThatFailsShowsWhy() = runComposeUiTest {
        val app = deskApp()
        // The updater keeps its prefs in the temporary folder, so the tests share nothing through
        // them.
        val updates = DesktopUpdates(FilePrefs(File(dir, "prefs.properties")))
        app.updates = updates
        app.push(Screen.Settings)
        setContent { LorlaroApp(app) }
        tap("Updates")
        tap("Check now")
        // The check runs in the background and may take up to 30 seconds to fail. Its message must
        // then appear on the page.
        waitUntil(timeoutMillis = 30_000) { updates.state is UpdateState.Failed }
        onNodeWithText((updates.state as UpdateState.Failed).message).assertExists()
        // Turning off automatic checks leaves the last result in place, so the failure stays
        // shown.
        tap("Check automatically")
        assertFalse(updates.automatic)
        assertIs<UpdateState.Failed>(updates.state)
    }
}
