/*
 * Runs MailClient against a GreenMail server over TLS, with a fresh server, account and Program
 * for each test. Tests put mail straight into the server's store with deliver. They then drive the
 * client and check the results through the client's own sync, or by reading the server's stores
 * directly. Where the test server lacks a behaviour (SPECIAL-USE attributes, SIZE, refusing a
 * sender, leaving out IDLE), a second plain GreenMail sits behind a TlsFront whose rewrite changes
 * the server's lines. Suspending client calls are wrapped in runBlocking.
 */
package app.lorlaro.mail.mail

import app.lorlaro.mail.TestMail
import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.Attachment
import app.lorlaro.mail.data.FileKind
import app.lorlaro.mail.data.FolderRole
import app.lorlaro.mail.data.Message
import app.lorlaro.mail.data.Outgoing
import app.lorlaro.mail.data.Security
import app.lorlaro.mail.data.ServerConfig
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetupTest
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.mail.Flags
import javax.mail.internet.MimeMultipart
import kotlin.concurrent.thread
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Test

/** MailClient's jobs against a real IMAP/SMTP server (GreenMail over TLS), through the objects the program makes. */
class MailClientTest {
    /**
     * TestMail.start assigns this before each test, and stop shuts it down after.
     */
    private lateinit var server: GreenMail
    private lateinit var a: Account
    /**
     * JUnit 4 makes a new test instance per method, so each test gets its own temp data folder,
     * secrets and cache.
     */
    private val p = Program()
    /**
     * A getter, so every call reads the client of this instance's Program.
     */
    private val c get() = p.client

    /**
     * The account's password is stored under its id before any test runs. The wrong-password test
     * overwrites it to show that the client reads it from secrets.
     */
    @Before fun start() {
        server = TestMail.start()
        a = TestMail.account(server)
        p.secrets.put(a.id, "secret")
    }

    @After fun stop() = server.stop()

    /**
     * Empty known and validity 0 make a first sync. limit caps how many of the newest headers are
     * fetched.
     */
    private fun sync(path: String = "INBOX", known: Map<Long, Message> = emptyMap(), validity: Long = 0, limit: Int = 50) =
        runBlocking { c.syncFolder(a, path, validity, known, limit) }

    /**
     * Sorted by uid, so destructuring gives the messages in delivery order.
     */
    private fun inbox() = sync().upserts.sortedBy { it.uid }

    /**
     * Logging in with "me" fails, so verify must succeed with altImapUser. Port 1 refuses
     * connections, so the second call must fall back to the altImap and altSmtp lists.
     */
    @Test fun verifyTriesTheAlternativeUserNameAndHosts() = runBlocking {
        val v = c.verify(a.imap.copy(username = "me"), a.smtp, "secret", altImapUser = "me@localhost")
        assertEquals("me@localhost", v.imap.username)
        val closed = ServerConfig("localhost", 1, Security.SSL, "me@localhost")
        val alt = c.verify(closed, closed, "secret", null, altImap = listOf(a.imap), altSmtp = listOf(a.smtp))
        assertEquals(Verified(a.imap, a.smtp), alt)
    }

    /**
     * A wrong password from verify and one stored for folders must produce the same friendly text.
     */
    @Test fun wrongPasswordIsRefusedWithAPlainMessage() = runBlocking {
        val e = assertFailsWith<Throwable> { c.verify(a.imap, a.smtp, "wrong", null) }
        assertContains(friendly(e), "rejected the username or password")
        p.secrets.put(a.id, "wrong")
        val sync = assertFailsWith<Throwable> { c.folders(a) }
        assertEquals(friendly(e), sync.friendly())
    }

    /**
     * Names alone set the roles here, because this server sends no SPECIAL-USE attributes.
     */
    @Test fun foldersCarryRolesFromTheirNames() = runBlocking {
        listOf("Sent", "Drafts", "Trash", "Junk", "Archive").forEach { c.createFolder(a, it) }
        val work = c.createFolder(a, "Projects/Work")
        // createFolder returns the path in the server's own form: "Projects/Work" becomes
        // "Projects.Work" with this server's "." separator.
        assertEquals("Projects.Work", work)
        val folders = c.folders(a).associateBy { it.path }
        assertEquals(FolderRole.Inbox, folders.getValue("INBOX").role)
        assertEquals(FolderRole.Sent, folders.getValue("Sent").role)
        assertEquals(FolderRole.Drafts, folders.getValue("Drafts").role)
        assertEquals(FolderRole.Trash, folders.getValue("Trash").role)
        assertEquals(FolderRole.Junk, folders.getValue("Junk").role)
        assertEquals(FolderRole.Archive, folders.getValue("Archive").role)
        assertEquals(FolderRole.Other, folders.getValue(work).role)
        assertEquals(1, folders.getValue(work).depth)
        // The inbox must come first in the list.
        assertEquals(FolderRole.Inbox, c.folders(a).first().role)
    }

    @Test fun specialUseAttributesWinOverNames() = runBlocking {
        val plain = GreenMail(arrayOf(ServerSetupTest.IMAP.dynamicPort())).apply { start() }
        try {
            // The test server sends no SPECIAL-USE attributes, so a front marks "Gesendet" as \Sent and "Trash" as \Junk.
            TlsFront(plain.imap.port, rewrite = {
                if (!it.startsWith("* LIST")) it
                else if (it.contains("\"Gesendet\"")) it.replaceFirst("(", "(\\Sent ")
                else if (it.contains("\"Trash\"")) it.replaceFirst("(", "(\\Junk ") else it
            }).use { front ->
                plain.setUser(a.email, a.email, "secret")
                // Same account, but IMAP goes through the rewriting front.
                val b = a.copy(imap = a.imap.copy(port = front.port))
                c.createFolder(b, "Gesendet")
                c.createFolder(b, "Trash")
                val roles = c.folders(b).associate { it.path to (it.role to it.name) }
                // The attribute decides both the role and the shown name: "Gesendet" is shown as
                // "Sent". In the next check, the \Junk attribute wins over the name "Trash".
                assertEquals(FolderRole.Sent to "Sent", roles["Gesendet"])
                assertEquals(FolderRole.Junk to "Junk", roles["Trash"])
            }
        } finally { plain.stop() }
    }

    @Test fun syncFetchesNewestHeadersThenFlagChangesAndRemovals() {
        (1..3).forEach { deliver(server, a.email, textMail("Note $it", "Body of note $it\n> quoted")) }
        // With limit 2 and three messages, total and unread still count all 3, but only notes 2
        // and 3 are fetched.
        val first = sync(limit = 2)
        assertEquals(3, first.total)
        assertEquals(3, first.unread)
        assertEquals(listOf("Note 2", "Note 3"), first.upserts.sortedBy { it.uid }.map { it.subject })
        assertEquals(first.upserts.map { it.uid }.toSet(), first.newUids)
        // The preview leaves out the quoted "> quoted" line.
        assertEquals("Body of note 3", first.upserts.maxBy { it.uid }.preview)
        assertEquals("ann@example.test", first.upserts.first().email)
        val (n2, n3) = first.upserts.sortedBy { it.uid }
        runBlocking {
            c.setFlag(a, "INBOX", listOf(n2.uid), Flags.Flag.SEEN, true)
            c.expunge(a, "INBOX", listOf(n3.uid))
        }
        // Passing the earlier result and the same validity makes an incremental sync. n3 is
        // reported as removed and n2 as read. Only two messages remain, so note 1 now fits under
        // limit 2 and becomes the one new uid.
        val second = sync(known = first.upserts.associateBy { it.uid }, validity = first.uidValidity, limit = 2)
        assertEquals(setOf(n3.uid), second.removedUids)
        assertFalse(second.upserts.single { it.uid == n2.uid }.unread)
        assertEquals(1, second.newUids.size)
        // Another UIDVALIDITY: nothing cached counts.
        val reset = sync(known = first.upserts.associateBy { it.uid }, validity = first.uidValidity + 1)
        assertEquals(2, reset.newUids.size)
        assertEquals(emptySet(), reset.removedUids)
    }

    @Test fun readBodyAttachmentSourceAndEml() = runBlocking {
        // RICH has an inline image, a calendar part and a PDF, but only the PDF counts as an
        // attachment.
        deliver(server, a.email, RICH)
        val msg = inbox().single()
        assertEquals(1, msg.attachments)
        val body = c.body(a, msg)
        assertEquals("Plain body", body.text?.trim())
        // The inline image's cid: reference must be replaced by a data URI built from its part.
        assertContains(body.html!!, "src=\"data:image/png;base64,iVBORw0KGgo=\"", ignoreCase = true)
        assertContains(body.ics!!, "METHOD:REQUEST")
        val pdf = body.attachments.single()
        assertEquals("report.pdf", pdf.name)
        assertEquals("application/pdf", pdf.mime)
        // The attachment is written under the client's cache folder inside the Program's data
        // folder.
        val file = c.attachment(a, msg, pdf)
        assertTrue(file.startsWith(File(p.dir, "cache")))
        assertEquals("%PDF-1.4\n", file.readText())
        assertContains(c.source(a, msg), "Subject: Rich")
        // saveRaw writes the full source, inline parts included, to the given file.
        val eml = c.saveRaw(a, msg, File(p.dir, "out/rich.eml"))
        assertContains(eml.readText(), "Content-ID: <logo>")
    }

    @Test fun flagMoveDeleteCreateFolderAndJunkKeywords() = runBlocking {
        (1..3).forEach { deliver(server, a.email, textMail("M$it")) }
        // Delivery order gives m1, m2, m3.
        val (m1, m2, m3) = inbox()
        c.setFlag(a, "INBOX", listOf(m1.uid), Flags.Flag.FLAGGED, true)
        val archive = c.createFolder(a, "Archive")
        c.move(a, "INBOX", listOf(m2.uid), archive)
        c.expunge(a, "INBOX", listOf(m3.uid))
        // Marking as junk leaves m1 in INBOX (see below); only the keyword changes.
        c.markJunk(a, "INBOX", listOf(m1.uid))
        val left = inbox()
        assertEquals(listOf(m1.uid), left.map { it.uid })
        assertTrue(left.single().flagged)
        assertEquals(listOf("M2"), sync(archive).upserts.map { it.subject })
        // Read from the server's store, since the synced Message carries no keywords.
        val stored = server.managers.imapHostManager.getInbox(server.userManager.getUserByEmail(a.email)).messages.single()
        assertTrue(stored.flags.contains("\$Junk"))
        // Unmarking must add $NotJunk and also remove $Junk.
        c.markJunk(a, "INBOX", listOf(m1.uid), junk = false)
        val again = server.managers.imapHostManager.getInbox(server.userManager.getUserByEmail(a.email)).messages.single()
        assertTrue(again.flags.contains("\$NotJunk") && !again.flags.contains("\$Junk"))
    }

    @Test fun searchMatchesFromSubjectAndBody() = runBlocking {
        deliver(server, a.email, textMail("About the needle"))
        deliver(server, a.email, textMail("Plain", body = "a needle inside"))
        deliver(server, a.email, textMail("Sender", from = "Needle <needle@example.test>"))
        deliver(server, a.email, textMail("Other"))
        // "needle" matches the subject and the body, but not the sender's display name.
        assertEquals(setOf("About the needle", "Plain"), c.search(a, "INBOX", "needle").map { it.subject }.toSet())
        // The test server matches FROM against the whole address only.
        assertEquals(listOf("Sender"), c.search(a, "INBOX", "needle@example.test").map { it.subject })
    }

    @Test fun buildAndSendWithSentCopyAndSenderCheck() = runBlocking {
        server.setUser("you@localhost", "you@localhost", "pw")
        val file = File(p.dir, "notes.txt").apply { writeText("attached text") }
        val o = Outgoing("o1", a.id, listOf("You <you@localhost>"), emptyList(), emptyList(), "Hello", "Hi plain",
            attachments = listOf(Attachment("notes.txt", "1 KB", FileKind.entries.first(), file.path, "text/plain")))
        // With an HTML part, a plain part and one file, the result is multipart/mixed: an
        // alternative part first, then the attachment.
        val mime = c.buildMime(a, o, "<p>Hi html</p>", "Hi plain")
        val mixed = mime.content as MimeMultipart
        assertTrue(mixed.contentType.startsWith("multipart/mixed"))
        assertTrue((mixed.getBodyPart(0).content as MimeMultipart).contentType.startsWith("multipart/alternative"))
        assertEquals("notes.txt", mixed.getBodyPart(1).fileName)
        // A sent-folder name is given, so a copy must also land in Sent (checked below).
        assertEquals(0L, c.send(a, mime, "Sent"))
        val got = server.managers.imapHostManager.getInbox(server.userManager.getUserByEmail("you@localhost")).messages.single()
        assertEquals("Hello", got.mimeMessage.subject)
        assertEquals(listOf("Hello"), sync("Sent").upserts.map { it.subject })
        // The copy in Sent must not show as unread.
        assertFalse(sync("Sent").upserts.single().unread)
        // null means the server accepted the sender.
        assertNull(c.checkSender(a, "me@localhost"))
        // This server announces no SIZE, and the result is 0. Compare 1000 once a front adds SIZE.
        assertEquals(0L, c.sendLimit(a))
        // A plain message, and a calendar answer.
        assertEquals("text/plain; charset=UTF-8", c.buildMime(a, o.copy(attachments = emptyList()), null, "x").contentType)
        // A calendar answer adds a text/calendar part whose method comes from the METHOD line,
        // placed second in an alternative.
        val reply = c.buildMime(a, o.copy(attachments = emptyList(), calendar = "BEGIN:VCALENDAR\r\nMETHOD:REPLY\r\nEND:VCALENDAR\r\n"), null, "x")
        val alt = reply.content as MimeMultipart
        assertEquals("text/calendar; charset=UTF-8; method=REPLY", alt.getBodyPart(1).contentType)
    }

    @Test fun messageOverTheSizeLimitAndARefusedSender() = runBlocking {
        val plain = GreenMail(arrayOf(ServerSetupTest.SMTP.dynamicPort())).apply { start() }
        try {
            // The test server announces no SIZE, so a front adds "SIZE 1000" to its EHLO answer, and refuses every sender.
            TlsFront(plain.smtp.port, rewrite = {
                if (it.startsWith("250 OK")) "553 5.7.1 Sender not owned\r\n" else if (it.startsWith("250 ")) "250-SIZE 1000\r\n$it" else it
            }).use { front ->
                plain.setUser(a.email, a.email, "secret")
                val b = a.copy(smtp = a.smtp.copy(port = front.port))
                assertEquals(1000L, c.sendLimit(b))
                // A 3000-character body is larger than the announced 1000, so send must fail.
                val o = Outgoing("o2", a.id, listOf("you@localhost"), emptyList(), emptyList(), "Big", "x".repeat(3000))
                val mime = c.buildMime(b, o, null, o.body)
                val e = assertFailsWith<MailException> { c.send(b, mime, null) }
                assertContains(e.message!!, "your outgoing server accepts up to")
                // Nothing may reach the server, so the size check must happen before the message
                // is handed over.
                assertEquals(0, plain.receivedMessages.size)
                // checkSender returns the server's refusal line as it stands.
                assertEquals("553 5.7.1 Sender not owned", c.checkSender(b, "boss@example.test"))
            }
        } finally { plain.stop() }
    }

    @Test fun draftsAreSavedReplacedLoadedAndDeleted() = runBlocking {
        val drafts = c.createFolder(a, "Drafts")
        val o = Outgoing("d1", a.id, listOf("You <you@localhost>"), listOf("cc@localhost"), emptyList(), "Draft", "First text")
        val v1 = c.buildMime(a, o, null, "First text")
        // A null last argument means no earlier draft to replace.
        c.saveDraftTo(a, v1, drafts, null)
        val v2 = c.buildMime(a, o.copy(subject = "Draft 2"), "<p>Second</p>", "Second text")
        // Passing v1's Message-ID replaces the first draft, so only one message stays in Drafts.
        c.saveDraftTo(a, v2, drafts, v1.messageID)
        val saved = sync(drafts).upserts.single()
        assertEquals("Draft 2", saved.subject)
        val remote = c.remoteDraft(a, saved)
        assertEquals(listOf("You <you@localhost>"), remote.to)
        assertEquals(listOf("cc@localhost"), remote.cc)
        assertEquals("Second text", remote.text.trim())
        assertEquals("<p>Second</p>", remote.html)
        // The draft's Message-ID is stored in the form draftMessageIdKey gives.
        assertEquals(draftMessageIdKey(v2.messageID), remote.messageId)
        // Drafts are found and deleted by Message-ID, not by uid.
        c.deleteDraft(a, drafts, v2.messageID)
        assertEquals(0, sync(drafts).total)
    }

    @Test fun idleReportsNewMailUntilStopped() {
        val changed = CountDownLatch(1)
        var active = true
        var result: Any? = null
        // idle blocks, so it runs on its own thread. runCatching keeps a failure as the result
        // instead of losing it on that thread.
        val t = thread { result = runCatching { runBlocking { c.idle(a, "INBOX", { active }, { changed.countDown() }) } } }
        // Mail that lands before the watch has begun raises nothing, so it is tried a few times.
        assertTrue((1..5).any { deliver(server, a.email, textMail("Pushed $it")); changed.await(2, TimeUnit.SECONDS) })
        active = false
        // stopIdle wakes the blocked idle so that it can see active is false and return.
        c.stopIdle(a.id)
        t.join(10_000)
        assertFalse(t.isAlive)
        // idle must end normally and return true.
        assertEquals(Result.success(true), result)
    }

    @Test fun serverWithoutIdleLeavesPolling() = runBlocking {
        val plain = GreenMail(arrayOf(ServerSetupTest.IMAP.dynamicPort())).apply { start() }
        try {
            // Removing " IDLE" from every line that lists capabilities makes the server look as if
            // it has no IDLE.
            TlsFront(plain.imap.port, rewrite = { if ("CAPABILITY" in it) it.replace(" IDLE", "") else it }).use { front ->
                plain.setUser(a.email, a.email, "secret")
                // Without IDLE, idle returns false at once, so the caller keeps polling.
                assertFalse(c.idle(a.copy(imap = a.imap.copy(port = front.port)), "INBOX", { true }, {}))
            }
        } finally { plain.stop() }
    }

    @Test fun ownAddressesFromSentAndReceivedHeaders() = runBlocking {
        deliver(server, a.email, textMail("To alias", extra = "Delivered-To: me.alias@example.test\r\n"))
        val sent = c.createFolder(a, "Sent")
        val o = Outgoing("o3", a.id, listOf("you@localhost"), emptyList(), emptyList(), "From other", "x",
            fromEmail = "other.me@example.test", fromName = "Me Too")
        // saveDraftTo puts the message with another From address into Sent.
        c.saveDraftTo(a, c.buildMime(a, o, null, "x"), sent, null)
        val found = c.ownAddresses(a, sent, listOf("INBOX")).associateBy { it.email }
        // "s" marks an address found in the From of Sent, "r" one found in Delivered-To of the
        // listed received folders. The name comes from the From header.
        assertEquals("s", found.getValue("other.me@example.test").how)
        assertEquals("Me Too", found.getValue("other.me@example.test").name)
        assertEquals("r", found.getValue("me.alias@example.test").how)
    }

    @Test fun settingsCopyIsSavedLoadedAndDeleted() = runBlocking {
        assertNull(c.loadSettingsCopy(a))
        c.saveSettingsCopy(a, "{\"v\":1}")
        // The second save replaces the first, so the folder holds one message.
        c.saveSettingsCopy(a, "{\"v\":2}")
        val (text, time) = assertNotNull(c.loadSettingsCopy(a))
        assertEquals("{\"v\":2}", text)
        assertTrue(time > 0)
        assertEquals(1, sync(SETTINGS_FOLDER).total)
        // The settings folder holds the copy but is kept out of the folder list.
        assertFalse(c.folders(a).any { it.path == SETTINGS_FOLDER })
        c.deleteSettingsCopy(a)
        assertNull(c.loadSettingsCopy(a))
    }

    private companion object {
        /**
         * The source is written with \n and then converted to CRLF line endings, as message text
         * needs. It nests alternative inside related inside mixed, with an inline image, a
         * calendar part and a PDF.
         */
        val RICH = """
            From: Ann <ann@example.test>
            To: me@localhost
            Subject: Rich
            Message-ID: <rich@example.test>
            MIME-Version: 1.0
            Content-Type: multipart/mixed; boundary="m"

            --m
            Content-Type: multipart/related; boundary="r"

            --r
            Content-Type: multipart/alternative; boundary="a"

            --a
            Content-Type: text/plain; charset=UTF-8

            Plain body
            --a
            Content-Type: text/html; charset=UTF-8

            <p>Html body <img src="cid:logo"></p>
            --a--
            --r
            Content-Type: image/png
            Content-ID: <logo>
            Content-Transfer-Encoding: base64

            iVBORw0KGgo=
            --r--
            --m
            Content-Type: text/calendar; charset=UTF-8; method=REQUEST

            BEGIN:VCALENDAR
            METHOD:REQUEST
            END:VCALENDAR
            --m
            Content-Type: application/pdf; name="report.pdf"
            Content-Disposition: attachment; filename="report.pdf"
            Content-Transfer-Encoding: base64

            JVBERi0xLjQK
            --m--
        """.trimIndent().replace("\n", "\r\n")
    }
}
