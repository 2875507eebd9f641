package app.lorlaro.mail.mail

import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.Folder
import app.lorlaro.mail.data.FolderRole
import com.sun.mail.imap.IMAPFolder
import com.sun.mail.imap.IMAPStore
import com.sun.mail.smtp.SMTPTransport
import java.util.concurrent.ConcurrentHashMap
import javax.mail.Flags
import javax.mail.Session
import javax.mail.Store

class MailClient(private val secrets: Secrets) {

    private val idleStores = ConcurrentHashMap<String, Store>()

    fun stopIdle(id: String) {
        // Removing before closing means a repeated stopIdle returns early. Close failures are
        // ignored.
        val st = idleStores.remove(id) ?: return
        runCatching { st.close() }
    }

    private fun initLambda(secrets: Secrets, id: String): String? = secrets.get(id)

    private fun foldersLambda(mailClient: MailClient, account: Account, st: IMAPStore): List<Folder> {
        // Falls back to '/' if the separator lookup fails.
        val separator = runCatching { st.defaultFolder.separator }.getOrElse { '/' }
        return st.defaultFolder.list("*").mapNotNull mapNotNull@{ folder ->
            val f = folder as IMAPFolder
            val atts = runCatching { f.attributes.toList() }.getOrElse { emptyList() }.map { a -> a.lowercase() }
            // Attributes are lowercased so the match ignores case. \Noselect and \NonExistent
            // entries cannot be opened, so they are dropped.
            if (atts.any { it == "\\noselect" || it == "\\nonexistent" }) return@mapNotNull null
            // Skip the app's own folder.
            if (f.fullName == "Lorlaro") return@mapNotNull null

            val full = f.fullName
            val name = f.name
            val lower = full.lowercase()
            val role = when {
                // Special-use attributes first, then common folder names.
                full.equals("INBOX", true) -> FolderRole.Inbox
                atts.any { it == "\\sent" } -> FolderRole.Sent
                atts.any { it == "\\drafts" } -> FolderRole.Drafts
                atts.any { it == "\\trash" } -> FolderRole.Trash
                atts.any { it == "\\junk" } -> FolderRole.Junk
                atts.any { it == "\\archive" } -> FolderRole.Archive
                atts.any { it == "\\all" } -> FolderRole.All
                atts.any { it == "\\flagged" } -> FolderRole.Flagged
                // Fall back to common folder names for servers that send no attributes.
                lower.endsWith("sent") || lower.endsWith("sent items") || lower.endsWith("sent mail") || lower.endsWith("sent messages") -> FolderRole.Sent
                lower.endsWith("drafts") -> FolderRole.Drafts
                lower.endsWith("trash") || lower.endsWith("deleted items") || lower.endsWith("deleted messages") || lower.endsWith("bin") -> FolderRole.Trash
                lower.endsWith("spam") || lower.endsWith("junk") || lower.endsWith("junk e-mail") || lower.endsWith("bulk mail") -> FolderRole.Junk
                lower.endsWith("archive") || lower.endsWith("archives") -> FolderRole.Archive
                else -> FolderRole.Other
            }
            val display = when (role) {
                FolderRole.Inbox -> "Inbox"
                FolderRole.Sent -> "Sent"
                FolderRole.Drafts -> "Drafts"
                FolderRole.Trash -> "Trash"
                FolderRole.Junk -> "Junk"
                FolderRole.Archive -> "Archive"
                FolderRole.All -> "All Mail"
                FolderRole.Flagged -> "Starred"
                else -> name
            }
            // Nesting depth = separator count; special folders stay at the root.
            val depth = if (role == FolderRole.Other) full.count { it == separator } else 0
            Folder(account.id, full, display, role, depth = depth)
        }.sortedWith(compareBy({ it.role.order }, { it.path.lowercase() }))
    }

    // ── SMTP ────────────────────────────────────────────────────────────

    suspend fun sendLimit(a: Account): Long {
        val pw = secret(a)
        val s = Session.getInstance(smtpProps(a.smtp, a.isOAuth))
        val t = s.getTransport("smtp") as SMTPTransport
        try {
            // Connect errors propagate, and the finally block still attempts a close.
            t.connect(a.smtp.host, a.smtp.port, a.smtp.username, pw)
            // A missing, blank or non-numeric SIZE value falls back to 0, so 0 means no limit was
            // advertised. For example, "SIZE 35882577" gives 35882577.
            return runCatching { t.getExtensionParameter("SIZE")?.trim()?.toLong() ?: 0L }.getOrDefault(0L)
        } finally { runCatching { t.close() } }
    }

    // ── Junk ──────────────────────────────────────────────────────────────

    suspend fun markJunk(a: Account, path: String, uids: List<Long>, junk: Boolean = true) {
        withStore(a) { st ->
            withTempFolder(st, path) { f ->
                val msgs = messagesByUid(f, uids)
                // The backslash keeps Kotlin from reading a string template, so the keyword is
                // literally $Junk. Passing junk = false clears it.
                val flags = Flags("\$Junk")
                f.setFlags(msgs, flags, junk)
            }
        }
    }

    // ── IDLE ──────────────────────────────────────────────────────────────

    suspend fun idle(a: Account, path: String, active: () -> Boolean, onChange: () -> Unit): Boolean {
        val pw = secret(a)
        return ImapIdle.run(
            imapProps(a.imap, a.isOAuth), a.imap, a.imap.username, pw, path, active, onChange,
            oauth = a.isOAuth,
        ) { st -> idleStores[a.id] = st }
    }
}
