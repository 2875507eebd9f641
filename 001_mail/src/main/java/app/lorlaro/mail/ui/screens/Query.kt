package app.lorlaro.mail.ui.screens

import app.lorlaro.mail.data.Message
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * A search as the user types it: free words with filters mixed in
 * (from:, to:, subject:, has:attachment, is:unread, is:flagged, is:starred, is:vip,
 * before:, after:, folder:/in:, larger:).
 */
data class Query(
    val text: String,
    val from: String? = null,
    val to: String? = null,
    val subject: String? = null,
    val hasAtt: Boolean = false,
    val unread: Boolean = false,
    val flagged: Boolean = false,
    val vip: Boolean = false,
    val before: Long? = null,
    val after: Long? = null,
    /** folder:archive / in:archive limits the search to one folder. */
    val folder: String? = null,
    val larger: Long? = null,
) {
    /**
     * A filter whose value failed to parse is stored as null, so "before:junk" alone still counts
     * as empty.
     */
    val empty get() = text.isBlank() && from == null && to == null && subject == null &&
        !hasAtt && !unread && !flagged && !vip && before == null && after == null &&
        folder == null && larger == null

    /**
     * Whether [m] passes every filter and holds every free word (in the sender, the recipients,
     * the subject or the preview; case is ignored). [folderNames] are the lowercase names its
     * folder goes by (path, name, role); [vip] tells whether its sender is a VIP.
     */
    fun matches(m: Message, folderNames: Collection<String> = listOf(m.folder.lowercase()), vip: Boolean = false): Boolean {
        val who = (m.from + " " + m.email).lowercase()
        val rcpt = (m.to + m.cc).joinToString(" ").lowercase()
        val subj = m.subject.lowercase()
        if (from != null && from !in who) return false
        if (to != null && to !in rcpt) return false
        if (subject != null && subject !in subj) return false
        if (hasAtt && m.attachments == 0) return false
        if (unread && !m.unread) return false
        if (flagged && !m.flagged) return false
        if (this.vip && !vip) return false
        if (before != null && m.date >= before) return false
        if (after != null && m.date < after) return false
        if (folder != null && folder !in folderNames) return false
        if (larger != null && m.size <= larger) return false
        val hay = "$who $rcpt $subj ${m.preview.lowercase()}"
        return text.lowercase().split(' ').filter { it.isNotBlank() }.all { it in hay }
    }

    companion object {
        private fun date(s: String): Long? = runCatching {
            // Unparseable dates give null. SimpleDateFormat is lenient by default, so "2024-13-01"
            // rolls into the next year instead of failing.
            SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(s)?.time
        }.getOrNull()

        /** larger:2m — a size in bytes, with an optional k/kb/m/mb suffix. */
        private fun size(s: String): Long? {
            val m = Regex("""(\d+(?:\.\d+)?)\s*(k|kb|m|mb)?""", RegexOption.IGNORE_CASE)
                .matchEntire(s) ?: return null
            val n = m.groupValues[1].toDouble()
            val mult = when (m.groupValues[2].lowercase()) {
                "m", "mb" -> 1024 * 1024
                "k", "kb" -> 1024
                else -> 1
            }
            // "1.5m" gives 1.5 × 1048576 = 1572864. Fractions of a byte are dropped.
            return (n * mult).toLong()
        }

        fun parse(q: String): Query {
            var r = Query(text = "")
            val free = StringBuilder()
            // token = key:"quoted value" | key:value | loose/quoted word
            val tok = Regex("""(\w+):("[^"]*"|\S+)|("[^"]*"|\S+)""")
            for (m in tok.findAll(q)) {
                val k = m.groupValues[1].lowercase()
                // Quotes are stripped, so key:"two words" keeps its inner space.
                val v = m.groupValues[2].trim('"')
                when {
                    // An empty key means the third alternative matched, a loose or quoted word.
                    k.isEmpty() -> free.append(m.groupValues[3].trim('"')).append(' ')
                    k == "from" -> r = r.copy(from = v.lowercase())
                    k == "to" -> r = r.copy(to = v.lowercase())
                    k == "subject" -> r = r.copy(subject = v.lowercase())
                    // Any value starting with "attach" matches. Other has: or is: values fall
                    // through and stay as text. is: values are compared case-sensitively.
                    k == "has" && v.startsWith("attach") -> r = r.copy(hasAtt = true)
                    k == "is" && v == "unread" -> r = r.copy(unread = true)
                    k == "is" && (v == "flagged" || v == "starred") -> r = r.copy(flagged = true)
                    k == "is" && v == "vip" -> r = r.copy(vip = true)
                    // A repeated key overwrites the earlier value, and a bad date clears it.
                    k == "before" -> r = r.copy(before = date(v))
                    k == "after" -> r = r.copy(after = date(v))
                    (k == "folder" || k == "in") -> r = r.copy(folder = v.lowercase())
                    k == "larger" -> r = r.copy(larger = size(v))
                    else -> free.append(m.value).append(' ')   // unknown key → keep as text
                }
            }
            // Free words are joined by single spaces.
            return r.copy(text = free.toString().trim())
        }
    }
}
