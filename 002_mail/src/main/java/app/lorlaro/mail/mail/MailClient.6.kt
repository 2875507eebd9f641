package app.lorlaro.mail.mail

import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.Folder
import app.lorlaro.mail.data.FolderRole
import app.lorlaro.mail.data.Message
import com.sun.mail.imap.IMAPFolder
import com.sun.mail.imap.IMAPStore
import javax.mail.FetchProfile
import javax.mail.Flags
import javax.mail.UIDFolder
import javax.mail.internet.MimeMessage

class MailClient {

    // ===================== FOLDER LIST =====================

    private fun folders(a: Account, st: IMAPStore): List<Folder> {
        val sep = runCatching { st.defaultFolder.separator }.getOrDefault('/')
        return st.defaultFolder.list("*").mapNotNull { f ->
            val imf = f as IMAPFolder
            val attrs = runCatching { imf.attributes.toList() }.getOrDefault(emptyList()).map { it.lowercase() }
            // Folders that cannot be selected or do not exist are left out.
            val noSelect = "\\noselect" in attrs || "\\nonexistent" in attrs
            if (noSelect) return@mapNotNull null
            val full = imf.fullName
            val name = imf.name
            val lower = full.lowercase()
            // Special-use attributes win; otherwise guess the role from the folder name
            val role = when {
                full.equals("INBOX", true) -> FolderRole.Inbox
                "\\sent" in attrs -> FolderRole.Sent
                "\\drafts" in attrs -> FolderRole.Drafts
                "\\trash" in attrs -> FolderRole.Trash
                "\\junk" in attrs -> FolderRole.Junk
                "\\archive" in attrs -> FolderRole.Archive
                "\\all" in attrs -> FolderRole.All
                "\\flagged" in attrs -> FolderRole.Flagged
                lower.endsWith("sent") || lower.endsWith("sent items") || lower.endsWith("sent mail") || lower.endsWith("sent messages") -> FolderRole.Sent
                lower.endsWith("drafts") -> FolderRole.Drafts
                lower.endsWith("trash") || lower.endsWith("deleted items") || lower.endsWith("deleted messages") || lower.endsWith("bin") -> FolderRole.Trash
                lower.endsWith("spam") || lower.endsWith("junk") || lower.endsWith("junk e-mail") || lower.endsWith("bulk mail") -> FolderRole.Junk
                lower.endsWith("archive") || lower.endsWith("archives") -> FolderRole.Archive
                else -> FolderRole.Other
            }
            val display = when (role) {
                FolderRole.Inbox -> "Inbox"; FolderRole.Sent -> "Sent"; FolderRole.Drafts -> "Drafts"
                FolderRole.Trash -> "Trash"; FolderRole.Junk -> "Junk"; FolderRole.Archive -> "Archive"
                FolderRole.All -> "All Mail"; FolderRole.Flagged -> "Starred"; else -> name
            }
            // Only unclassified folders are indented. "Work/Clients" with '/' as separator has
            // depth 1.
            Folder(a.id, full, display, role, depth = if (role == FolderRole.Other) full.count { it == sep } else 0)
        }.sortedWith(compareBy({ it.role.ordinal }, { it.displayName.lowercase() }))
    }

    // ===================== SYNC =====================

    /**
     * Pull UIDs + flags for the newest [limit] messages, fetch envelopes for UIDs not in
     * [known] and generate plain-text previews for up to 40 of them. Diffs against [known]
     * (UID→Message), which is ignored when the UIDVALIDITY changed.
     */
    private fun syncFolder(
        a: Account,
        path: String,
        cachedValidity: Long,
        known: Map<Long, Message>,
        limit: Int,
        st: IMAPStore
    ): SyncResult {
        val f = st.getFolder(path) as IMAPFolder
        f.open(javax.mail.Folder.READ_ONLY)
        try {
            val validity = f.uidValidity
            // A new UIDVALIDITY means cached UIDs no longer name the same messages, so every
            // fetched message is treated as new.
            val baseline = if (validity != cachedValidity) emptyMap() else known
            val total = f.messageCount
            val unread = runCatching { f.unreadMessageCount }.getOrDefault(0)
            if (total == 0) {
                // In an empty folder every baseline UID is reported as removed. This is none when
                // UIDVALIDITY changed.
                return SyncResult(emptyList(), baseline.keys, validity, 0, 0, emptySet())
            }
            // Example: total 500, limit 100 gives messages 401..500. When limit is at least total,
            // the window starts at 1.
            val start = maxOf(1, total - limit + 1)
            val msgs = f.getMessages(start, total)
            f.fetch(msgs, FetchProfile().apply {
                add(UIDFolder.FetchProfileItem.UID)
                add(FetchProfile.Item.FLAGS)
            })
            // UIDs and flags are fetched in one batch first, so the getUID calls below use the
            // fetched values.
            val byUid = msgs.associateBy { f.getUID(it) }
            val newOnes = msgs.filter { !baseline.containsKey(f.getUID(it)) }
            if (newOnes.isNotEmpty()) {
                // Envelope and extra headers are fetched only for new messages. Known ones need
                // just their flags.
                f.fetch(newOnes.toTypedArray(), FetchProfile().apply {
                    add(FetchProfile.Item.ENVELOPE)
                    add(FetchProfile.Item.CONTENT_INFO)
                    add(FetchProfile.Item.SIZE)
                    add("List-Unsubscribe")
                    add("Precedence")
                    add("References")
                    add("In-Reply-To")
                })
            }

            val out = ArrayList<Message>()
            // Known messages are only reported when their flags changed
            byUid.forEach { (uid, m) ->
                val old = baseline[uid] ?: return@forEach
                val unreadNow = !m.isSet(Flags.Flag.SEEN)
                val flaggedNow = m.isSet(Flags.Flag.FLAGGED)
                val answeredNow = m.isSet(Flags.Flag.ANSWERED)
                if (old.unread == unreadNow && old.flagged == flaggedNow && old.answered == answeredNow) return@forEach
                out.add(old.copy(unread = unreadNow, flagged = flaggedNow, answered = answeredNow))
            }
            newOnes.forEach { m ->
                runCatching { out.add(header(a, path, f.getUID(m), m as MimeMessage)) }
            }

            // Previews are built only for newly seen messages, newest first, and at most 40 per
            // sync to bound the work.
            out.filter { !baseline.containsKey(it.uid) && it.preview.isEmpty() }
                .sortedByDescending { it.date }
                .take(40)
                .forEach { hm ->
                    val m = byUid[hm.uid] ?: return@forEach
                    runCatching {
                        val p = preview(m)
                        if (p.isNotEmpty()) {
                            // Replaces the matching entry in place. indexOf finds it by data-class
                            // equality.
                            out[out.indexOf(hm)] = hm.copy(preview = p)
                        }
                    }
                }

            // Known UIDs inside the fetched window that the server no longer has
            val removed = baseline.keys.filter {
                // Only known UIDs at or above the lowest UID in the fetched window count as
                // removed, so older cached messages outside the window are kept. If no UIDs were
                // fetched, the Long.MAX_VALUE fallback reports nothing as removed.
                it >= (byUid.keys.minOrNull() ?: Long.MAX_VALUE) && !byUid.containsKey(it)
            }.toSet()
            return SyncResult(out, removed, validity, unread, total, newOnes.map { f.getUID(it) }.toSet())
        } finally {
            // A failure while closing is ignored so it does not replace the result or the original
            // exception.
            runCatching { f.close(false) }
        }
    }
}
