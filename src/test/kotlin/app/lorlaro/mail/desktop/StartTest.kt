/*
 * Tests the desktop start pieces that run without a screen: single-instance handoff, the data
 * folder location, and DesktopPlatform's timed sends and periodic sync. The repo is built the way
 * main() builds it. earlierRun stores an account through one repo, so the repo that is wired to a
 * DesktopPlatform starts from stored state, as on a later launch. FastClock ends delays at once
 * but records how long each one asked for, so the 15-minute sync interval is checked without
 * waiting.
 */
package app.lorlaro.mail.desktop

import app.lorlaro.mail.TestMail
import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.Db
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.data.Message
import app.lorlaro.mail.data.OutState
import app.lorlaro.mail.data.Outgoing
import app.lorlaro.mail.data.Platform
import app.lorlaro.mail.mail.Discovered
import app.lorlaro.mail.mail.MailClient
import app.lorlaro.mail.mail.OAuthStore
import app.lorlaro.mail.mail.Secrets
import com.icegreen.greenmail.util.GreenMailUtil
import java.io.File
import java.nio.file.Files
import java.util.Collections
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Runnable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.After
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** A dispatcher on the Swing thread whose delays end at once; it notes what each delay asked for. */
@OptIn(InternalCoroutinesApi::class)
private class FastClock : CoroutineDispatcher(), Delay {
    /**
     * The duration, in milliseconds, of each delay, in the order asked.
     */
    val asked: MutableList<Long> = Collections.synchronizedList(mutableListOf())
    override fun dispatch(context: CoroutineContext, block: Runnable) = Dispatchers.Main.dispatch(context, block)
    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
        asked += timeMillis
        // Resumes on the next Main dispatch instead of after timeMillis, so every delay ends at
        // once.
        Dispatchers.Main.dispatch(continuation.context, Runnable { continuation.resume(Unit) })
    }
}

/** A [Notifier] that hands on what it is told. */
private class Heard : Notifier {
    /**
     * Completes with the first batch only; later calls to complete have no effect.
     */
    val newMail = CompletableDeferred<List<Message>>()
    override fun newMail(account: Account, messages: List<Message>, preview: Boolean) { newMail.complete(messages) }
    override fun sendFailed(title: String, text: String) {}
    override fun unreadChanged() {}
}

/** The start's rules that run without a screen, through the classes main() creates. */
class StartTest {
    private val dir = Files.createTempDirectory("start").toFile()
    private val server = TestMail.start()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @After
    fun stop() { scope.cancel(); server.stop() }

    /** The repo over [dir] as main() builds it, with [platform]. */
    private fun repo(platform: Platform): MailRepo {
        val secrets = Secrets(dir)
        val oauth = OAuthStore(FilePrefs(File(dir, "prefs.properties")), secrets)
        val cache = File(dir, "cache")
        return MailRepo(Db(File(dir, "mail.db")), secrets, MailClient(secrets, cache) { oauth.accessToken(it) }, cache, oauth, platform)
    }

    /** An account added by an earlier run (through the repo), with push off. */
    private suspend fun earlierRun(): Account {
        // An anonymous Platform that overrides nothing.
        val r = repo(object : Platform {})
        r.load()
        // Push is turned off and saved before the account is added.
        r.updateSettings { it.copy(push = false) }
        val t = TestMail.account(server)
        val d = Discovered(t.imap, t.smtp, null, source = "test")
        val a = r.addAccount(t.email, "Me", d, r.verify(d, "secret").getOrThrow().imap, "secret")
        r.syncAll(a.id)
        delay(500) // the repo writes to the database in the background
        return a
    }

    private fun onMain(block: suspend CoroutineScope.() -> Unit) =
        runBlocking(Dispatchers.Main) { withTimeout(60_000) { block() } }

    @Test
    fun secondStartHandsItsMailtoToTheRunningOne() {
        val got = LinkedBlockingQueue<String>()
        // The first claim succeeds and makes this the running instance.
        assertTrue(SingleInstance.claim(dir, null))
        SingleInstance.onMessage = { got.put(it) }
        try {
            // A second claim fails and hands its argument to the running instance's onMessage; a
            // claim with null hands "show".
            assertFalse(SingleInstance.claim(dir, "mailto:ann@example.org?subject=Hi"))
            assertEquals("mailto:ann@example.org?subject=Hi", got.poll(5, TimeUnit.SECONDS))
            assertFalse(SingleInstance.claim(dir, null))
            assertEquals("show", got.poll(5, TimeUnit.SECONDS))
        } finally {
            SingleInstance.release()
            SingleInstance.onMessage = {}
        }
        // release removes the port file.
        assertFalse(File(dir, "instance.port").exists())
    }

    @Test
    fun dataFolderIsMadeInTheHomeFolder() {
        val home = System.getProperty("user.home")
        // dataDir reads user.home when it is called, and the finally block restores the property
        // for other tests.
        System.setProperty("user.home", dir.path)
        try {
            val d = dataDir()
            assertEquals(File(dir, ".lorlaro"), d)
            assertTrue(d.isDirectory)
        } finally {
            System.setProperty("user.home", home)
        }
    }

    @Test
    fun sendQueuedByAnEarlierRunGoesOutAtItsTime() = onMain {
        val a = earlierRun()
        val at = System.currentTimeMillis() + 1500
        val o = Outgoing("later1", a.id, listOf("you@localhost"), emptyList(), emptyList(), "Sent later", "Body",
            state = OutState.Queued, sendAt = at)
        // Written straight to the store, as an earlier run would leave it, due 1.5 s from now.
        Db(File(dir, "mail.db")).saveOutgoing(o)
        // lateinit because the platform and the repo refer to each other; the platform gets a
        // lambda that reads r later.
        lateinit var r: MailRepo
        val platform = DesktopPlatform(scope) { r }
        r = repo(platform)
        r.load()
        // start picks up the stored queued send and schedules it.
        platform.start()
        assertTrue(platform.sendScheduled(o.id))
        assertEquals(0, server.receivedMessages.size)
        // Waited for off the Swing thread, where the platform's timer runs.
        assertTrue(withContext(Dispatchers.IO) { server.waitForIncomingEmail(15_000, 1) })
        // The mail went out no earlier than its time.
        assertTrue(System.currentTimeMillis() >= at)
        assertEquals("Sent later", server.receivedMessages.single().subject)
        // The schedule is gone once the mail is sent.
        assertFalse(platform.sendScheduled(o.id))
    }

    @Test
    fun periodicSyncFetchesNewMailWithANotice() = onMain {
        earlierRun()
        server.userManager.getUserByEmail("me@localhost").deliver(
            GreenMailUtil.newMimeMessage("From: Ann <ann@localhost>\r\nTo: me@localhost\r\nSubject: Fresh\r\n\r\nHello\r\n"))
        val clock = FastClock()
        val heard = Heard()
        lateinit var r: MailRepo
        // Adding FastClock to the test scope's context replaces its Main dispatcher, so the
        // platform's delays end at once.
        val platform = DesktopPlatform(CoroutineScope(scope.coroutineContext + clock)) { r }.apply { notifier = heard }
        r = repo(platform)
        r.load()
        platform.rescheduleSync(15, false)
        assertEquals(listOf("Fresh"), heard.newMail.await().map { it.subject })
        // 15 minutes is 15 × 60_000 = 900_000 ms, the first delay the sync loop asked for.
        assertEquals(15 * 60_000L, clock.asked.first())
        // Zero minutes turns the periodic sync off.
        platform.rescheduleSync(0, false)
        assertFalse(platform.syncScheduled)
    }
}
