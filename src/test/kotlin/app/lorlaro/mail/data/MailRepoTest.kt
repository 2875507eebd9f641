/*
 * Drives MailRepo end to end against a GreenMail IMAP/SMTP server that is started for each test,
 * with the repo built over a temporary directory the way the program builds it. Assertions check
 * both the repo's in-memory lists and the server's mailboxes, which are read directly through
 * GreenMail. Every test runs on Dispatchers.Main within a 90-second timeout. signedIn creates the
 * standard folders, verifies and adds the account, then syncs. Many repo actions keep running in
 * coroutines on repo.scope, so tests call settle before they look at the server or build a second
 * repo over the same directory to check what was stored.
 */
package app.lorlaro.mail.data

import app.lorlaro.mail.TestMail
import app.lorlaro.mail.desktop.FilePrefs
import app.lorlaro.mail.mail.Discovered
import app.lorlaro.mail.mail.MailClient
import app.lorlaro.mail.mail.OAuthProvider
import app.lorlaro.mail.mail.OAuthStore
import app.lorlaro.mail.mail.OAuthTokens
import app.lorlaro.mail.mail.Secrets
import app.lorlaro.mail.ui.theme.Density
import app.lorlaro.mail.ui.theme.ThemeMode
import app.lorlaro.mail.ui.theme.UiFont
import com.icegreen.greenmail.util.GreenMailUtil
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.Collections
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import javax.mail.Flags
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** A [Platform] that records what the repo asks of it. */
private class RecordingPlatform : Platform {
    /**
     * Calls are stored as strings such as "scheduleSend <id>", so tests check for them with `in`.
     * The list is synchronized so it can be appended and read from different threads.
     */
    val calls: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * Collects every message passed to notifyNew. Tests compare its subjects to confirm that a
     * later sync without notify adds nothing.
     */
    val notified = mutableListOf<Message>()
    override fun notifyNew(account: Account, messages: List<Message>) { notified += messages }
    override fun scheduleSend(id: String, atMillis: Long) { calls += "scheduleSend $id" }
    override fun cancelSend(id: String) { calls += "cancelSend $id" }
    override fun rescheduleSync(minutes: Int, wifiOnly: Boolean) { calls += "rescheduleSync $minutes" }
    override fun notifySendFailed(o: Outgoing, error: String) { calls += "sendFailed ${o.id}" }
}

/** MailRepo as the program builds it (database file, secrets, mail client) against a real IMAP/SMTP server. */
class MailRepoTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, which stop()
     * shuts down afterwards.
     */
    private val server = TestMail.start()
    /**
     * The default home for repo(). Tests that need an empty store pass a fresh directory instead.
     */
    private val dir = Files.createTempDirectory("repo").toFile()
    private val platform = RecordingPlatform()
    /**
     * The GreenMail user that signedIn adds and that deliver and onServer read from.
     */
    private val email = "me@localhost"
    /** The token store of the repo made last. */
    private lateinit var oauth: OAuthStore

    @After
    fun stop() = server.stop()

    /** The repo over the files in [home], built the way the program builds it. */
    private fun repo(home: File = dir): MailRepo {
        // Secrets and OAuthStore both live under home. oauth is reassigned on every call, so it
        // always holds the store of the most recent repo.
        val secrets = Secrets(home)
        oauth = OAuthStore(FilePrefs(File(home, "prefs.properties")), secrets)
        val cache = File(home, "cache")
        // MailClient shares the repo's cache directory and gets access tokens from the same
        // OAuthStore through the method reference.
        return MailRepo(Db(File(home, "mail.db")), secrets, MailClient(secrets, cache, oauth::accessToken), cache, oauth, platform)
    }

    /** Runs [block] on the Swing thread, where the program runs the repo. */
    private fun onMain(block: suspend CoroutineScope.() -> Unit) =
        runBlocking(Dispatchers.Main) { withTimeout(90_000) { block() } }

    /** Waits for the repo's background work (saves, delayed moves and sends, refreshes). */
    private suspend fun MailRepo.settle() {
        // A finished job can start new children, so the list of children is read again after each
        // join. The loop returns only when no children remain.
        while (true) {
            val running = scope.coroutineContext.job.children.toList()
            if (running.isEmpty()) return
            running.joinAll()
        }
    }

    private fun user() = server.userManager.getUserByEmail(email)

    /** Puts a message into [path] on the server (INBOX by delivery). */
    private fun deliver(
        subject: String, from: String = "Ann <ann@localhost>", headers: String = "", body: String = "Hello there",
        path: String = "INBOX", to: String = "Me <$email>",
    ) {
        // Raw MIME with CRLF line ends. When headers is empty, the "\r\n" after it is the blank
        // line before the body. Extra headers must therefore end in "\r\n" themselves, as the
        // multipart header in the reading test does.
        val m = GreenMailUtil.newMimeMessage("From: $from\r\nTo: $to\r\nSubject: $subject\r\n$headers\r\n$body\r\n")
        // INBOX messages arrive by delivery, and other folders get a direct append with no flags.
        // The server side takes jakarta.mail types, while the repo takes javax.mail types.
        if (path == "INBOX") user().deliver(m)
        else server.managers.imapHostManager.getFolder(user(), path).appendMessage(m, jakarta.mail.Flags(), Date())
    }

    /**
     * Reads a folder straight from GreenMail's store, so assertions see what really reached the
     * server and not the repo's view of it.
     */
    private fun onServer(path: String) = server.managers.imapHostManager.getFolder(user(), path).let { f ->
        f.messageUids.map { f.getMessage(it) }
    }

    private fun subjectsOnServer(path: String) = onServer(path).map { it.mimeMessage.subject }

    /** Subjects that reached the inbox of [addr] on the server. */
    private fun received(addr: String = "you@localhost") = server.userManager.getUserByEmail(addr)
        ?.let { u -> server.managers.imapHostManager.getFolder(u, "INBOX") }
        ?.let { f -> f.messageUids.map { f.getMessage(it).mimeMessage.subject } }.orEmpty()

    /** Signs in the way the account screen does (verify, then add) and syncs. */
    private suspend fun MailRepo.signedIn(): Account {
        // Every test loads the repo before using it.
        load()
        val t = TestMail.account(server, email)
        // The special folders exist on the server before the account is added, so the first sync
        // finds them. The sync test checks that each one gets its role.
        listOf("Sent", "Drafts", "Trash", "Archive", "Junk").forEach { server.managers.imapHostManager.createMailbox(user(), it) }
        val d = Discovered(t.imap, t.smtp, null, source = "test")
        // verify returns a Result; getOrThrow fails the test if the password is refused, and its
        // imap config is what addAccount stores.
        val a = addAccount(email, "Me", d, verify(d, "secret").getOrThrow().imap, "secret")
        syncAll(a.id)
        // Read again after the sync, because the sync can change the account (for example its
        // syncError), which would make the earlier copy out of date.
        return account(a.id)!!
    }

    /**
     * Uses the repo's inboxPath for the account instead of a literal folder name.
     */
    private fun MailRepo.inbox(a: Account) = messages.filter { it.accountId == a.id && it.folder == inboxPath(a.id) }
    /**
     * single throws on zero or several matches, so each lookup also checks that the subject
     * appears exactly once locally.
     */
    private fun MailRepo.bySubject(s: String) = messages.single { it.subject == s }

    /**
     * A random id so drafts never collide, with no cc or bcc and the repo's default state.
     */
    private fun draft(a: Account, subject: String, to: String = "you@localhost", body: String = "Body of $subject") =
        Outgoing(java.util.UUID.randomUUID().toString(), a.id, listOf(to), emptyList(), emptyList(), subject, body)

    // ── 1. local state at start, settings ──

    @Test
    fun loadsStoredStateAndKeepsSettings() = onMain {
        val r = repo()
        r.load()
        assertTrue(r.loaded)
        assertEquals(MailRepo.DefaultTemplates, r.templates)
        assertEquals(MailRepo.DefaultQuickReplies, r.quickReplies)
        // A new syncMinutes value must reach the platform, recorded here as "rescheduleSync 30".
        r.updateSettings { it.copy(syncMinutes = 30, greeting = "Hello {first},", undoSend = 5) }
        assertTrue("rescheduleSync 30" in platform.calls)
        r.theme = ThemeMode.Dark; r.density = Density.Compact; r.font = UiFont.IbmPlex
        // Theme, density and font are plain properties; persistPrefs is what stores them.
        r.persistPrefs()
        r.addVip("Boss@Example.org")
        r.addRecentSearch("invoice")
        // The rules list is changed directly; saveRules is what persists it.
        r.rules.add(Rule("r1", "News", field = RuleField.Subject, value = "news", action = RuleAction.Read)); r.saveRules()
        // Saves run in the background, so they must finish before a second repo reads the same
        // files.
        r.settle()

        val again = repo()
        again.load()
        assertEquals(r.settings, again.settings)
        assertEquals(listOf(ThemeMode.Dark, Density.Compact, UiFont.IbmPlex), listOf(again.theme, again.density, again.font))
        assertEquals(listOf("boss@example.org"), again.vips)
        assertEquals(listOf("invoice"), again.recentSearches)
        assertEquals(r.rules.toList(), again.rules.toList())
    }

    // ── 2. accounts ──

    @Test
    fun addsVerifiedAccountUpdatesAndReAddsIt() = onMain {
        val r = repo()
        r.load()
        val t = TestMail.account(server, email)
        val d = Discovered(t.imap, t.smtp, null, source = "test")
        // A wrong password comes back as a failed Result and does not throw.
        assertTrue(r.verify(d, "wrong").isFailure)
        val a = r.addAccount(email, "Me", d, r.verify(d, "secret").getOrThrow().imap, "secret")
        // The first account added becomes the default.
        assertEquals(a, r.defaultAccount())
        // new servers are checked with the stored password
        val moved = t.smtp.copy(username = email)
        assertTrue(r.updateServers(a, t.imap, moved, null).isSuccess)
        val alias = Identity("Me", "alias@localhost")
        r.updateAccount(r.account(a.id)!!.copy(aliases = listOf(alias), notify = false, sigNew = "-- me"))
        // adding the same address again keeps the account, its aliases and its own fields
        val again = r.addAccount(email, "Me Again", d, t.imap, "secret")
        assertEquals(a.id, again.id)
        assertEquals(listOf(alias), again.aliases)
        assertEquals(false to "-- me", again.notify to again.sigNew)
        // The new call's display name wins, while notify and sigNew keep the edited values.
        assertEquals("Me Again", again.displayName)
        r.settle()
        val reloaded = repo().apply { load() }
        // Compares the account list after the background save with what a fresh repo loads.
        assertEquals(r.accounts.toList(), reloaded.accounts.toList())
    }

    @Test
    fun removedAccountStaysRemovedAfterReload() = onMain {
        val r = repo()
        val a = r.signedIn()
        // Gives the account a locally synced message, so the removal also has message data to
        // drop.
        deliver("Kept only on the server")
        r.syncAll(a.id)
        // A second account that reuses the first one's server configs, so one account remains
        // after the removal.
        val other = r.addAccount("two@localhost", "Two", Discovered(a.imap, a.smtp, null, source = "test"), a.imap, "secret")
        r.removeAccount(a.id)
        assertEquals(listOf(other.id), r.accounts.map { it.id })
        // The default moves to the remaining account.
        assertEquals(other.id, r.settings.defaultAccount)
        r.settle()

        val again = repo()
        again.load()
        assertEquals(listOf(other.id), again.accounts.map { it.id })
        // After a reload, no messages or folders remain for the removed account.
        assertTrue(again.messages.none { it.accountId == a.id } && again.foldersOf(a.id).isEmpty())
        assertEquals(other.id, again.settings.defaultAccount)
    }

    // ── 3. sync ──

    @Test
    fun syncsAccountsFoldersNotifiesAndReleasesSnoozed() = onMain {
        val r = repo()
        val a = r.signedIn()
        assertEquals(
            setOf(FolderRole.Inbox, FolderRole.Sent, FolderRole.Drafts, FolderRole.Trash, FolderRole.Archive, FolderRole.Junk),
            r.foldersOf(a.id).map { it.role }.toSet(),
        )
        deliver("First")
        // With notify = true, the result maps each account id to its new messages, and the same
        // messages go to the platform.
        val fresh = r.syncAll(a.id, notify = true)
        assertEquals(listOf("First"), fresh[a.id]?.map { it.subject })
        assertEquals(listOf("First"), platform.notified.map { it.subject })
        deliver("Second")
        r.syncAll()
        assertEquals(setOf("First", "Second"), r.inbox(a).map { it.subject }.toSet())
        // A sync without notify reports nothing, so the list still holds only "First".
        assertEquals(listOf("First"), platform.notified.map { it.subject })
        deliver("Filed", path = "Archive")
        // syncFolder returns null on success and an error value on failure.
        assertNull(r.syncFolder(a.id, "Archive"))
        assertEquals("Archive", r.bySubject("Filed").folder)
        // a failing folder sync is the account's sync error, which the screens show
        val err = r.syncFolder(a.id, "Missing")
        assertNotNull(err)
        assertEquals(err, r.account(a.id)?.syncError)
        // A full successful sync clears the error again.
        r.syncAll(a.id)
        assertNull(r.account(a.id)?.syncError)

        val first = r.bySubject("First")
        // Marked read first, so the check after the snooze shows that releasing the message makes
        // it unread again.
        r.setFlag(listOf(first.id), Flags.Flag.SEEN, true)
        // The snooze ends 300 ms from now; the 400 ms delay passes it, and the next sync releases
        // the message with snoozedUntil cleared.
        r.setSnooze(listOf(first.id), System.currentTimeMillis() + 300)
        assertTrue(r.isSnoozed(r.bySubject("First")))
        delay(400)
        r.syncAll()
        val back = r.bySubject("First")
        assertNull(back.snoozedUntil)
        assertTrue(back.unread)
    }

    @Test
    fun ruleMovesMatchingMailOnInboxSync() = onMain {
        val r = repo()
        val a = r.signedIn()
        // The lower-case value "invoice" matches the subject "Invoice 42", so the subject match
        // ignores case.
        r.rules.add(Rule("r1", "Invoices", field = RuleField.Subject, value = "invoice", action = RuleAction.Move, target = "Archive"))
        r.saveRules()
        deliver("Invoice 42")
        deliver("Lunch?")
        r.syncAll()
        assertEquals(listOf("Lunch?"), r.inbox(a).map { it.subject })
        assertEquals(listOf("Lunch?"), subjectsOnServer("INBOX"))
        // The rule moves the message on the server as well as locally.
        assertEquals(listOf("Invoice 42"), subjectsOnServer("Archive"))
        // The moved message shows up locally in Archive after that folder is synced.
        r.syncFolder(a.id, "Archive")
        assertEquals("Archive", r.bySubject("Invoice 42").folder)
    }

    // ── 4. message actions ──

    @Test
    fun flagsReadStateVipsAndBlockedSenders() = onMain {
        val r = repo()
        val a = r.signedIn()
        deliver("One"); deliver("Two"); deliver("Buy now", from = "Spammer <spam@localhost>")
        r.syncAll()
        val one = r.bySubject("One")
        r.setFlag(listOf(one.id), Flags.Flag.FLAGGED, true)
        // "Buy now" is left out of the ids, so it is the only unread message left in all folders
        // (null folder) below.
        r.markAllRead(r.unreadIn(a.id, "INBOX").filter { it.subject != "Buy now" }.map { it.id })
        r.setFollowUp(listOf(one.id), 1234L)
        // The server-side flag changes finish in the background before the server is read.
        r.settle()
        assertTrue(r.bySubject("One").flagged)
        assertEquals(1234L, r.bySubject("One").followUp)
        assertEquals(listOf("Buy now"), r.unreadIn(a.id, null).map { it.subject })
        val inbox = onServer("INBOX").associateBy { it.mimeMessage.subject }
        assertTrue(inbox.getValue("One").isSet(jakarta.mail.Flags.Flag.FLAGGED))
        assertTrue(inbox.getValue("Two").isSet(jakarta.mail.Flags.Flag.SEEN))

        r.addVip("ann@localhost")
        // The check ignores case.
        assertTrue(r.isVip("Ann@localhost"))
        r.removeVip("ann@localhost")
        assertFalse(r.isVip("ann@localhost"))

        // Returns 1, the one message from that sender, which ends up in the server's Trash.
        assertEquals(1, r.block("spam@localhost"))
        assertTrue(r.isBlocked("spam@localhost"))
        assertEquals(listOf("Buy now"), subjectsOnServer("Trash"))
        r.unblock("spam@localhost")
        assertFalse(r.isBlocked("spam@localhost"))
    }

    @Test
    fun movesArchivesTrashesDeletesAndMarksSpam() = onMain {
        val r = repo()
        val a = r.signedIn()
        // createFolder returns the path of the new folder.
        assertEquals("Projects", r.createFolder(a.id, "Projects").getOrThrow())
        assertTrue(r.foldersOf(a.id).any { it.path == "Projects" })
        deliver("To archive"); deliver("To trash"); deliver("Junk mail"); deliver("To projects")
        r.syncAll()
        assertTrue(r.archiveNow(r.bySubject("To archive").id).isSuccess)
        assertTrue(r.trashNow(r.bySubject("To trash").id).isSuccess)
        // A null role with an explicit path moves the message to a folder that has no role.
        r.moveWithUndo(listOf(r.bySubject("To projects").id), null, "Projects")
        r.reportSpam(listOf(r.bySubject("Junk mail").id))
        r.settle()
        assertEquals(listOf("To archive"), subjectsOnServer("Archive"))
        assertEquals(listOf("To trash"), subjectsOnServer("Trash"))
        assertEquals(listOf("Junk mail"), subjectsOnServer("Junk"))
        assertEquals(listOf("To projects"), subjectsOnServer("Projects"))
        // Every delivered message has left the local INBOX.
        assertTrue(r.messages.none { it.folder == "INBOX" })

        // Syncs these folders so local copies exist there before the next actions use them.
        r.syncFolder(a.id, "Junk"); r.syncFolder(a.id, "Trash"); r.syncFolder(a.id, "Archive")
        r.notSpam(listOf(r.bySubject("Junk mail").id))
        val trashed = r.bySubject("To trash")
        // Permanent deletion fails for a message in Archive and succeeds for one in Trash.
        assertTrue(r.deletePermanentlyNow(listOf(r.bySubject("To archive").id)).isFailure)
        assertTrue(r.deletePermanentlyNow(listOf(trashed.id)).isSuccess)
        r.settle()
        // notSpam puts the message back in the server's INBOX.
        assertEquals(listOf("Junk mail"), subjectsOnServer("INBOX"))
        assertTrue(subjectsOnServer("Trash").isEmpty())
        // The permanently deleted message is gone locally as well.
        assertNull(r.message(trashed.id))
    }

    @Test
    fun undoPutsMovedMailBackAndLeavesTheServerAlone() = onMain {
        val r = repo()
        val a = r.signedIn()
        deliver("Keep me")
        r.syncAll()
        val m = r.bySubject("Keep me")
        // The local move happens at once, while the server move is delayed; the returned function
        // undoes the move.
        val undo = r.moveWithUndo(listOf(m.id), FolderRole.Archive)
        assertTrue(r.inbox(a).isEmpty())
        // Called before settle, so the server never sees the move.
        undo()
        assertEquals(listOf(m), r.inbox(a))
        r.settle()
        assertEquals(listOf("Keep me"), subjectsOnServer("INBOX"))
        assertTrue(subjectsOnServer("Archive").isEmpty())
        // once the window has passed, undo does nothing
        val late = r.moveWithUndo(listOf(m.id), FolderRole.Archive)
        // settle lets the delayed server move run, which closes the undo window.
        r.settle()
        late()
        assertTrue(r.inbox(a).isEmpty())
        assertEquals(listOf("Keep me"), subjectsOnServer("Archive"))
    }

    // ── 5. reading ──

    @Test
    fun readsBodyAttachmentSourceExportAndThreads() = onMain {
        val r = repo()
        r.signedIn()
        val multipart = "Message-ID: <report-1@localhost>\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"b1\"\r\n"
        val parts = "--b1\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nSee the figures.\r\n" +
            "--b1\r\nContent-Type: text/csv; name=\"figures.csv\"\r\nContent-Disposition: attachment; filename=\"figures.csv\"\r\n\r\na,b\r\n1,2\r\n--b1--"
        deliver("Report", headers = multipart, body = parts)
        // In-Reply-To and References point at the first message's Message-ID, which is how the two
        // end up in one thread.
        deliver("Re: Report", headers = "Message-ID: <report-2@localhost>\r\nIn-Reply-To: <report-1@localhost>\r\nReferences: <report-1@localhost>\r\n")
        r.syncAll()
        val m = r.bySubject("Report")
        val body = r.body(m).getOrThrow()
        assertEquals("See the figures.", body.text?.trim())
        // After the first fetch the body can be read from the cache.
        assertEquals(body, r.cachedBody(m.id))
        val info = body.attachments.single()
        assertEquals("figures.csv", info.name)
        // Line ends are normalised, because the attachment arrives with CRLF.
        assertEquals("a,b\n1,2", r.attachment(m, info).getOrThrow().readText().replace("\r\n", "\n").trim())
        assertTrue("Subject: Report" in r.rawSource(m).getOrThrow())
        val eml = r.exportEml(m).getOrThrow()
        assertTrue(eml.isFile && "See the figures." in eml.readText())
        val threads = r.threadIds()
        // The reply and the original get the same thread id.
        assertEquals(threads[m.id], threads[r.bySubject("Re: Report").id])
    }

    // ── 6. search ──

    @Test
    fun searchesTheServerAndKeepsRecentSearches() = onMain {
        val r = repo()
        val a = r.signedIn()
        // With one message per folder, the sync keeps only "Newest" locally.
        r.updateSettings { it.copy(perFolder = 1) }
        deliver("Quarterly numbers"); deliver("Newest")
        r.syncAll()
        assertEquals(listOf("Newest"), r.inbox(a).map { it.subject })
        // The count is of messages newly brought in: 1 across all accounts (null), then 0 for the
        // same account, because the match is already local.
        assertEquals(1, r.searchServer(null, "Quarterly").getOrThrow())
        assertEquals(0, r.searchServer(a.id, "Quarterly").getOrThrow())
        assertEquals(setOf("Newest", "Quarterly numbers"), r.inbox(a).map { it.subject }.toSet())
        r.addRecentSearch("Quarterly"); r.addRecentSearch("x"); r.addRecentSearch("newest")
        // The one-letter "x" is not kept, the latest entry comes first, and "Quarterly" keeps its
        // case.
        assertEquals(listOf("newest", "Quarterly"), r.recentSearches)
        r.clearRecentSearches()
        assertTrue(r.recentSearches.isEmpty())
    }

    // ── 7. outbox and send ──

    @Test
    fun queuesUndoesSendsAndKeepsSentCopy() = onMain {
        val r = repo()
        val a = r.signedIn()
        // With draft sync off, saveDraft stays local only.
        r.updateSettings { it.copy(syncDrafts = false) }
        val d = draft(a, "Draft only")
        r.saveDraft(d)
        assertEquals(OutState.Draft, r.outgoing.single().state)

        val undone = draft(a, "Undone")
        // A 10-second delay schedules the send through the platform; unqueue turns it back into a
        // Draft and cancels the schedule.
        r.queue(undone, 10_000)
        assertTrue("scheduleSend ${undone.id}" in platform.calls)
        assertEquals(OutState.Draft, r.unqueue(undone.id)?.state)
        assertTrue("cancelSend ${undone.id}" in platform.calls)

        val later = draft(a, "Tomorrow")
        // One day ahead, so it is still in the outbox at the end.
        r.queue(later, 24 * 3600_000L)
        assertTrue("scheduleSend ${later.id}" in platform.calls)

        val quick = draft(a, "With the send delay")
        // A 200 ms delay, so settle waits until it is sent.
        r.queue(quick, 200)
        // "Send now" from the outbox: queued for now, then sent
        r.saveDraft(d.copy(state = OutState.Queued, sendAt = System.currentTimeMillis()))
        assertTrue(r.sendNow(d.id).isSuccess)
        // A local Sent copy is kept until the server's Sent folder is synced.
        assertTrue(r.sentCopies.any { it.subject == "Draft only" })
        r.settle()
        assertEquals(setOf("Draft only", "With the send delay"), received().toSet())
        // Only the unqueued draft and the one scheduled for tomorrow remain; sent entries leave
        // the outbox.
        assertEquals(setOf("Undone", "Tomorrow"), r.outgoing.map { it.subject }.toSet())
        // the server's Sent copies replace the local ones
        assertEquals(setOf("Draft only", "With the send delay"), subjectsOnServer("Sent").toSet())
        r.syncFolder(a.id, "Sent")
        assertTrue(r.sentCopies.isEmpty())
        assertEquals(2, r.messages.count { it.folder == "Sent" })
    }

    @Test
    fun failedSendIsKeptWithItsError() = onMain {
        val r = repo()
        val a = r.signedIn()
        // A changed password on the server makes SMTP sign-in fail.
        user().password = "changed"
        val o = draft(a, "Will fail")
        r.queue(o, 0)
        r.settle()
        val kept = r.outgoing.single()
        assertEquals(OutState.Failed, kept.state)
        assertNotNull(kept.error)
        assertTrue("sendFailed ${o.id}" in platform.calls)
        assertTrue(received().isEmpty())
        // The Failed state and its error are stored and come back after a reload.
        assertEquals(kept, repo().apply { load() }.outgoing.single())
    }

    @Test
    fun interruptedSendIsUncertainAtStartAndDueMailGoesOut() = onMain {
        val first = repo()
        val a = first.signedIn()
        // an SMTP server that takes the connection and never answers: the program is closed mid-send
        val silent = ServerSocket(0)
        // Points SMTP at the silent socket, so the send hangs in the Sending state.
        first.updateAccount(a.copy(smtp = a.smtp.copy(port = silent.localPort)))
        first.queue(draft(a, "Cut off"), 0)
        // A separate Db over the repo's file, used to watch what the repo has stored.
        val db = Db(File(dir, "mail.db"))
        while (db.outgoing().singleOrNull()?.state != OutState.Sending) delay(50)
        first.updateAccount(a)
        // Puts the working SMTP config back and waits until it is stored, so the next repo sends
        // through the real server.
        while (db.accounts().single() != a) delay(50)
        // Written straight to the store with sendAt = 1, which is long past, so it is due as soon
        // as the outbox is flushed.
        db.saveOutgoing(draft(a, "Due").copy(state = OutState.Queued, sendAt = 1))

        // A new repo over the same files acts as the next start, while the first repo's send still
        // hangs.
        val r = repo()
        r.load()
        r.flushOutbox()
        r.settle()
        val cut = r.outgoing.single()
        // The entry left in Sending becomes Failed and is not sent again, so only "Due" reaches
        // the server.
        assertEquals("Cut off" to OutState.Failed, cut.subject to cut.state)
        assertTrue(cut.error!!.contains("confirmed"))
        assertEquals(listOf("Due"), received())
        silent.close()
    }

    // ── 8. drafts on the server ──

    @Test
    fun uploadsReplacesDeletesAndImportsServerDrafts() = onMain {
        val r = repo()
        val a = r.signedIn()
        val d = draft(a, "Plan", body = "first")
        // Draft sync is on by default, so the draft is uploaded to the server's Drafts.
        r.saveDraft(d)
        r.settle()
        assertEquals(listOf("Plan"), subjectsOnServer("Drafts"))
        r.saveDraft(r.outgoing.single().copy(body = "second"))
        r.settle()
        val text = GreenMailUtil.getWholeMessage(onServer("Drafts").single().mimeMessage)
        // Saving again replaces the server copy and leaves no trace of the first body.
        assertTrue("second" in text && "first" !in text)
        r.deleteOutgoing(d.id)
        r.settle()
        assertTrue(subjectsOnServer("Drafts").isEmpty())

        deliver("From the phone", from = "Me <$email>", body = "written elsewhere", path = "Drafts",
            headers = "Message-ID: <phone-1@localhost>\r\n")
        r.syncAll()
        val m = r.bySubject("From the phone")
        assertTrue(r.isDraftMessage(m))
        val o = r.importDraft(m).getOrThrow()
        assertEquals(Triple("From the phone", "written elsewhere", OutState.Draft), Triple(o.subject, o.body.trim(), o.state))
        // Importing the same message twice returns the same outgoing id.
        assertEquals(o.id, r.importDraft(m).getOrThrow().id)
    }

    // ── 9. templates, quick replies, signatures, contacts ──

    @Test
    fun keepsTemplatesQuickRepliesSignaturesAndRanksContacts() = onMain {
        val r = repo()
        val a = r.signedIn()
        // removeAt(0) relies on the default templates loaded by signedIn being non-empty.
        r.templates.removeAt(0); r.templates.add(Template("mine", "Mine", "Hi {first}")); r.saveTemplates()
        r.quickReplies.clear(); r.quickReplies.add("On it."); r.saveQuickReplies()
        r.signatures.add(Signature("s1", "Work", SigLayout.values().first(), name = "Me", text = "Me\nWork")); r.saveSignatures()
        deliver("Hi", from = "Ann <ann@localhost>"); deliver("Again", from = "Ann <ann@localhost>")
        deliver("Offer", from = "Bob <bob@localhost>")
        // A message from the account's own address, in Sent, makes carl someone written to.
        deliver("Sent one", from = "Me <$email>", path = "Sent", to = "Carl <carl@localhost>")
        r.syncAll()
        r.settle()
        val again = repo()
        again.load()
        assertEquals(r.templates.toList(), again.templates.toList())
        assertEquals(listOf("On it."), again.quickReplies)
        assertEquals(r.signatures.toList(), again.signatures.toList())
        // people written to rank first, then by mail received; own addresses never appear
        assertEquals(listOf("carl@localhost", "ann@localhost", "bob@localhost"), r.contacts().map { it.email })
        // The name comes from the sender's From header.
        assertEquals("Ann", r.contacts()[1].name)
    }

    // ── 10. calendar invites ──

    @Test
    fun answersAnInviteAndRemembersTheAnswer() = onMain {
        val r = repo()
        r.signedIn()
        deliver("Planning", from = "Olga <olga@localhost>")
        r.syncAll()
        val ics = listOf(
            "BEGIN:VCALENDAR", "METHOD:REQUEST", "BEGIN:VEVENT", "UID:plan-1", "SEQUENCE:0", "SUMMARY:Planning",
            "DTSTART:20300101T100000Z", "DTEND:20300101T110000Z", "ORGANIZER;CN=Olga:mailto:olga@localhost",
            "ATTENDEE;CN=Me;PARTSTAT=NEEDS-ACTION:mailto:$email", "END:VEVENT", "END:VCALENDAR",
        ).joinToString("\r\n")
        val invite = assertNotNull(Invite.parse(ics))
        // rsvp sends a reply to the organizer, and the answer is known at once.
        assertTrue(r.rsvp(r.bySubject("Planning"), invite, Rsvp.Accept).isSuccess)
        assertEquals(Rsvp.Accept, r.rsvpOf(invite))
        r.settle()
        // After settle the outbox is empty, so no reply is left with an error.
        assertEquals(emptyList(), r.outgoing.map { it.error })
        assertEquals(listOf("Accepted: Planning"), received("olga@localhost"))
        val reply = onServer("Sent").single { it.mimeMessage.subject == "Accepted: Planning" }
        // The reply carries the accepted participation status.
        assertTrue("PARTSTAT=ACCEPTED" in GreenMailUtil.getWholeMessage(reply.mimeMessage))
        // The answer is also stored: a reloaded repo still reports it.
        assertEquals(Rsvp.Accept, repo().apply { load() }.rsvpOf(invite))
    }

    // ── 11. backup, mailbox copy, transfer codes ──

    @Test
    fun backsUpAndRestoresWithAndWithoutPassphrase() = onMain {
        val r = repo()
        val a = r.signedIn()
        r.quickReplies.add("Backed up"); r.saveQuickReplies()
        // A null passphrase gives a plain backup and a passphrase gives an encrypted one, as the
        // isEncrypted checks confirm.
        val plain = r.backup(null)
        val locked = r.backup("correct horse")
        assertFalse(Backup.isEncrypted(plain))
        assertTrue(Backup.isEncrypted(locked))

        val open = repo(Files.createTempDirectory("open").toFile()).apply { load() }
        val res = open.restore(Backup.read(plain, null))
        // The plain backup has no password, so the restored account is listed in needPassword and
        // has a sync error.
        assertEquals(listOf(email), res.needPassword)
        assertNotNull(open.accounts.single().syncError)

        val full = repo(Files.createTempDirectory("full").toFile()).apply { load() }
        // The encrypted backup needs no passwords afterwards; the restored account becomes the
        // default and syncs cleanly.
        assertTrue(full.restore(Backup.read(locked, "correct horse")).needPassword.isEmpty())
        assertTrue("Backed up" in full.quickReplies)
        assertEquals(full.accounts.single().id, full.settings.defaultAccount)
        full.syncAll()
        assertNull(full.accounts.single().syncError)
        assertEquals(a.email, full.accounts.single().email)
    }

    @Test
    fun restoreWithWrongPassphraseChangesNothing() = onMain {
        val r = repo()
        r.signedIn()
        val locked = r.backup("correct horse")
        val other = repo(Files.createTempDirectory("other").toFile()).apply { load() }
        // The wrong passphrase throws BackupException, and the receiving repo keeps no accounts.
        assertFailsWith<Backup.BackupException> { other.restore(Backup.read(locked, "wrong horse")) }
        assertTrue(other.accounts.isEmpty())
    }

    @Test
    fun savesLoadsAndDeletesTheMailboxCopy() = onMain {
        val r = repo()
        val a = r.signedIn()
        // The passphrase "short" is refused and "long passphrase" is accepted.
        assertTrue(r.saveMailboxCopy(a.id, "short").isFailure)
        assertTrue(r.saveMailboxCopy(a.id, "long passphrase").isSuccess)
        // Settings record which account has a copy and when it was saved.
        assertEquals(email, r.settings.mailboxCopyAccount)
        assertTrue(r.settings.mailboxCopyAt > 0)
        // The first value is backup text that the same passphrase opens.
        val (text, _) = assertNotNull(r.loadMailboxCopy(a).getOrThrow())
        assertEquals(email, Backup.read(text, "long passphrase").accounts.single().email)
        assertTrue(r.deleteMailboxCopy(a.id).isSuccess)
        assertEquals("" to 0L, r.settings.mailboxCopyAccount to r.settings.mailboxCopyAt)
        // After deletion the settings are reset and loading finds no copy.
        assertNull(r.loadMailboxCopy(a).getOrThrow())
    }

    @Test
    fun transfersAccountsByCode() = onMain {
        val r = repo()
        val a = r.signedIn()
        val codes = r.transferCodes(listOf(a.id), withPasswords = true)
        // Each code is decoded, and Collector gathers the pieces into entries for the import.
        val entries = Transfer.Collector().apply { codes.forEach { add(Transfer.decode(it)) } }.entries
        val other = repo(Files.createTempDirectory("other").toFile()).apply { load() }
        val res = other.importTransfer(entries)
        assertEquals(listOf(email), res.added)
        // The codes carry passwords, so nothing is missing, and the new account syncs and becomes
        // the default.
        assertTrue(res.needPassword.isEmpty())
        other.syncAll()
        assertNull(other.accounts.single().syncError)
        assertEquals(other.accounts.single().id, other.settings.defaultAccount)
    }

    // ── 12. storage ──

    @Test
    fun countsAndClearsStorage() = onMain {
        val r = repo()
        r.signedIn()
        // A body of 5000 bytes, so the storage count has a known minimum once it is cached.
        deliver("Big", body = "x".repeat(5000))
        r.syncAll()
        val m = r.bySubject("Big")
        // Fetching the body writes it to the cache.
        r.body(m).getOrThrow()
        assertTrue(r.storageBytes() >= 5000)
        r.clearCache()
        r.settle()
        assertEquals(0L, r.storageBytes())
        // A new repo finds no cached body either, so the clearing reached the files on disk.
        assertNull(repo().cachedBody(m.id))
    }

    // ── 13. push ──

    @Test
    fun idlesOnTheInboxUntilStopped() = onMain {
        val r = repo()
        val a = r.signedIn()
        val changed = CompletableDeferred<Unit>()
        val active = AtomicBoolean(true)
        // The second argument is read to decide whether to keep idling, and the third is called on
        // a change.
        val idle = launch { r.idleInbox(a, { active.get() }, { changed.complete(Unit) }) }
        var n = 0
        // Keeps delivering mail every 300 ms until the idle reports a change.
        while (!changed.isCompleted) { deliver("Ping ${n++}"); delay(300) }
        active.set(false)
        r.stopIdle(a.id)
        // join confirms that the idle returns once it has been stopped.
        idle.join()
    }

    // ── 14. OAuth ──

    @Test
    fun signsInWithTokensThroughTheStore() = onMain {
        val r = repo()
        // Taken before any later repo() call replaces the oauth field.
        val store = oauth
        val a = r.signedIn()
        r.setOauthClientId(OAuthProvider.Google, " client-1 ")
        assertTrue(r.oauthConfigured(OAuthProvider.Google))
        // The client id is stored trimmed in the prefs file, where a fresh OAuthStore reads it.
        assertEquals("client-1", OAuthStore(FilePrefs(File(dir, "prefs.properties")), Secrets(dir)).clientId(OAuthProvider.Google))
        assertFalse(r.hasSignIn(a.id))
        val tokens = OAuthTokens("secret", "refresh", System.currentTimeMillis() + 3600_000, "new@gmail.com")
        // An address of "no address" makes the sign-in fail.
        assertTrue(r.signInWithOAuth(OAuthProvider.Google, tokens, "no address", "Me").isFailure)
        // tokens the provider's servers refuse are not kept, and no account is made
        assertTrue(r.signInWithOAuth(OAuthProvider.Google, tokens, "new@gmail.com", "New").isFailure)
        assertEquals(listOf(a.id), r.accounts.map { it.id })
        assertTrue(repo().apply { load() }.accounts.none { it.email == "new@gmail.com" })
        // tokens of an account live in the store until the account is removed
        store.save(a.id, tokens)
        assertTrue(r.hasSignIn(a.id))
        r.removeAccount(a.id)
        assertFalse(r.hasSignIn(a.id))
    }
}
