package app.lorlaro.mail.mail

import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.AttachmentInfo
import app.lorlaro.mail.data.Message
import com.sun.mail.imap.IMAPFolder
import com.sun.mail.imap.IMAPStore
import java.util.Base64
import java.util.Locale
import javax.mail.FetchProfile
import javax.mail.Flags
import javax.mail.Multipart
import javax.mail.Part
import javax.mail.UIDFolder
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import kotlin.jvm.internal.Ref

class MailClient {

    fun syncFolder(
        a: Account,
        path: String,
        cachedValidity: Long,
        known: Map<Long, Message>,
        limit: Int,
    ): SyncResult = withStore(a) { st ->
        syncFolderStore(path, cachedValidity, known, limit, a, st)
    }

    private fun syncFolderStore(
        path: String,
        cachedValidity: Long,
        known: Map<Long, Message>,
        limit: Int,
        a: Account,
        st: IMAPStore,
    ): SyncResult {
        val f = st.getFolder(path) as IMAPFolder
        f.open(javax.mail.Folder.READ_ONLY)
        try {
            val validity = f.uidValidity
            // A changed UIDVALIDITY makes every cached UID meaningless.
            val baseline = if (validity != cachedValidity) emptyMap() else known
            val total = f.messageCount
            // If the server cannot report the unread count, it becomes 0 instead of failing the
            // sync.
            val unread = runCatching { f.unreadMessageCount }.getOrDefault(0)
            if (total == 0) {
                // With an empty folder, every cached UID is reported as removed.
                return SyncResult(emptyList(), baseline.keys, validity, 0, 0, emptySet())
            }
            // This fetches only the newest `limit` messages. For example, total 500 and limit 100
            // give sequence numbers 401..500, and a limit at or above total starts at 1.
            val start = maxOf(1, total - limit + 1)
            val msgs = f.getMessages(start, total)
            f.fetch(msgs, FetchProfile().apply {
                add(UIDFolder.FetchProfileItem.UID)
                add(FetchProfile.Item.FLAGS)
            })
            val byUid = msgs.associateBy { f.getUID(it) }
            val newOnes = msgs.filter { !baseline.containsKey(f.getUID(it)) }
            if (newOnes.isNotEmpty()) {
                // Headers are only needed for messages not cached yet.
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
            // Known messages are reported only when their flags changed.
            byUid.forEach { (uid, m) ->
                val old = baseline[uid] ?: return@forEach
                val unreadNow = !m.isSet(Flags.Flag.SEEN)
                val flaggedNow = m.isSet(Flags.Flag.FLAGGED)
                val answeredNow = m.isSet(Flags.Flag.ANSWERED)
                if (old.unread == unreadNow && old.flagged == flaggedNow && old.answered == answeredNow) {
                    return@forEach
                }
                out.add(old.copy(unread = unreadNow, flagged = flaggedNow, answered = answeredNow))
            }
            newOnes.forEach { m ->
                runCatching {
                    // A message whose headers fail to parse is left out of the result, but its UID
                    // still appears in the new-UID set.
                    out.add(header(a, path, f.getUID(m), m as MimeMessage))
                }
            }
            // Fill previews for at most 40 of the new messages.
            out.filter { !baseline.containsKey(it.uid) && it.preview.isEmpty() }
                .sortedByDescending { it.uid }
                .take(40)
                .forEach { hm ->
                    val m = byUid[hm.uid] ?: return@forEach
                    runCatching {
                        val p = preview(m)
                        if (p.isNotEmpty()) {
                            // This replaces the entry in place, so the order of the result list is
                            // kept.
                            out[out.indexOf(hm)] = hm.copy(preview = p)
                        }
                    }
                }
            // Cached UIDs inside the fetched range that the server no longer has.
            val removed = baseline.keys.filter {
                // Only UIDs at or above the lowest fetched UID count as removed, because older
                // cached messages lie outside the fetched window. If nothing was fetched, the
                // Long.MAX_VALUE bound means nothing is removed.
                it >= (byUid.keys.minOrNull() ?: Long.MAX_VALUE) && !byUid.containsKey(it)
            }.toSet()
            return SyncResult(out, removed, validity, unread, total, newOnes.map { f.getUID(it) }.toSet())
        } finally {
            // Closing with false does not expunge, and close errors are ignored so they cannot
            // hide the result or an earlier exception.
            runCatching { f.close(false) }
        }
    }

    // Recursively collects the HTML and plain text bodies, inline images, a calendar invite
    // and the attachments of a MIME part tree.
    private fun walk(
        ics: Ref.ObjectRef<String?>,
        atts: ArrayList<AttachmentInfo>,
        html: Ref.ObjectRef<String?>,
        text: Ref.ObjectRef<String?>,
        cids: HashMap<String, String>,
        p: Part,
        id: String,
    ) {
        val disp = p.disposition
        if (p.isMimeType("multipart/*")) {
            val mp = p.content as Multipart
            for (i in 0 until mp.count) {
                // Part ids are 1-based dotted paths, for example "1.2.1".
                walk(ics, atts, html, text, cids, mp.getBodyPart(i), id + "." + (i + 1))
            }
        } else if (p.isMimeType("message/rfc822") && !"attachment".equals(disp, ignoreCase = true)) {
            walk(ics, atts, html, text, cids, p.content as Part, "$id.1")
        } else if (p.isMimeType("text/calendar") || p.isMimeType("application/ics") ||
            p.fileName?.lowercase(Locale.ROOT)?.endsWith(".ics") == true
        ) {
            // Only the first calendar part is kept as the invite.
            if (ics.element == null) {
                ics.element = runCatching {
                    String(p.inputStream.use { it.readBytes() }, Charsets.UTF_8)
                }.getOrNull()
            }
            // The invite is also listed as an attachment only when it is marked as one or has a
            // file name.
            if ("attachment".equals(disp, ignoreCase = true) || p.fileName != null) {
                atts.add(
                    AttachmentInfo(
                        decode(p.fileName ?: "invite.ics"),
                        p.size.toLong().coerceAtLeast(0L),
                        "text/calendar",
                        id,
                    ),
                )
            }
        } else if (p.isMimeType("text/html") && !"attachment".equals(disp, ignoreCase = true) && html.element == null) {
            html.element = p.content as? String
        } else if (p.isMimeType("text/plain") && !"attachment".equals(disp, ignoreCase = true) &&
            text.element == null && p.fileName == null
        ) {
            text.element = p.content as? String
        } else {
            val cid = (p as? MimeBodyPart)?.contentID?.trim('<', '>')
            if (cid != null && p.isMimeType("image/*") && !"attachment".equals(disp, ignoreCase = true)) {
                // Inline images are embedded as data URIs keyed by their Content-ID.
                runCatching {
                    val bytes = p.inputStream.use { it.readBytes() }
                    // Images of 3,000,000 bytes or more are dropped rather than embedded.
                    if (bytes.size < 3000000) {
                        cids[cid] = "data:" + p.contentType.substringBefore(';').trim() + ";base64," +
                            Base64.getEncoder().encodeToString(bytes)
                    }
                }
                // Inline images always return here, even when reading fails or the image is too
                // large, so they never appear in the attachment list.
                return
            }
            val name = decode(p.fileName ?: "attachment")
            atts.add(
                AttachmentInfo(
                    name,
                    p.size.toLong().coerceAtLeast(0L),
                    p.contentType.substringBefore(';').trim().lowercase(Locale.ROOT),
                    id,
                ),
            )
        }
    }
}
