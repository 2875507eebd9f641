/*
 * Checks that Db keeps an account, a JSON settings entry and a queued outgoing message in its
 * file. One Db instance writes all three, and a second instance over the same file must return
 * values equal to the originals.
 */
package app.lorlaro.mail.data

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

/** The local store keeps what the program saves across a reopen of its database file. */
class DbTest {
    /**
     * A new temporary directory for each test instance, so the database file does not exist before
     * the test writes it.
     */
    private val file = File(Files.createTempDirectory("db").toFile(), "mail.db")

    @Test
    fun keepsAccountSettingsAndOutgoingAcrossReopen() {
        val account = Account(
            id = "a1", email = "me@example.org", displayName = "Me", name = "Work", colorArgb = 0xFF2072D5.toInt(),
            imap = ServerConfig("imap.example.org", 993, Security.SSL, "me"),
            smtp = ServerConfig("smtp.example.org", 587, Security.STARTTLS, "me"),
            aliases = listOf(Identity("Me", "alias@example.org", sigNew = "-- new", sigReply = "-- reply")),
            notMine = listOf("list@example.org"),
        )
        val settings = MailSettings(greeting = "Hi {first},", undoSend = 5, attachDir = "/tmp/att")
        val out = Outgoing("o1", "a1", listOf("you@example.org"), emptyList(), emptyList(), "Subject", "Body", state = OutState.Queued, sendAt = 42)
        Db(file).apply {
            saveAccount(account, 0)
            // Settings go through Json.settings on the way in and on the way out, so the equality
            // check also covers that conversion.
            put("settings", Json.settings(settings))
            saveOutgoing(out)
        }

        // A separate instance over the same file, so the assertions read what the first instance
        // stored.
        val db = Db(file)
        assertEquals(listOf(account), db.accounts())
        assertEquals(settings, Json.settings(db.get("settings")))
        assertEquals(listOf(out), db.outgoing())
    }
}
