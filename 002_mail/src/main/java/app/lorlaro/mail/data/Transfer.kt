package app.lorlaro.mail.data

import org.json.JSONArray

/**
 * Transfers accounts between devices by QR code. Each frame is a versioned
 * JSON array; a {@link Collector} reassembles a set from multiple QR frames.
 */
object Transfer {
    const val FORMAT = 1

    /** One account to transfer, passwords included. */
    data class Entry(
        val email: String,
        val displayName: String,
        val accountName: String,
        val imap: ServerConfig,
        val smtp: ServerConfig,
        val oauth: Boolean,
        val imapPassword: String?,
        val smtpPassword: String?,
        val aliases: List<Identity> = emptyList(),
    )

    private const val AUTH_NONE = 0
    private const val AUTH_CLEARTEXT = 1
    private const val AUTH_ENCRYPTED = 2
    private const val AUTH_OAUTH2 = 6
    private const val SEC_PLAIN = 0
    private const val SEC_TLS = 3
    private const val SEC_STARTTLS = 2
    private const val SMTP = 0
    private const val IMAP = 0
    private const val POP3 = 1

    private fun sec(s: Security) = when (s) {
        Security.SSL -> SEC_TLS
        Security.STARTTLS -> SEC_STARTTLS
        Security.NONE -> SEC_PLAIN
    }

    /**
     * An unknown security code gives null, which rejects the entry rather than the whole frame.
     */
    private fun sec(v: Int) = when (v) {
        SEC_TLS -> Security.SSL
        SEC_STARTTLS -> Security.STARTTLS
        SEC_PLAIN -> Security.NONE
        else -> null
    }

    /**
     * Only printable ASCII, codes 32 to 126, passes. Tabs, newlines and all non-ASCII characters
     * fail.
     */
    private fun ascii(s: String) = s.all { it.code in 32..126 }

    /**
     * Encodes the entries into as few frames as fit [maxBytes] each. Every frame
     * has the shape `[format, [seq, total], incoming, groups, ...]` and parses on
     * its own. An account is never split across frames, so one that is larger
     * than [maxBytes] gets a frame of its own.
     */
    fun encode(entries: List<Entry>, maxBytes: Int = 700): List<String> {
        // Size is measured in UTF-8 bytes, not chars.
        val groups = ArrayList<List<JSONArray>>()
        var cur = ArrayList<JSONArray>()
        var size = 0
        for (e in entries) {
            val inc = JSONArray().put(IMAP).put(e.imap.host).put(e.imap.port).put(sec(e.imap.security))
                .put(if (e.oauth) AUTH_OAUTH2 else AUTH_CLEARTEXT).put(e.imap.username)
                .put(if (e.accountName == e.email) "" else e.accountName)
            // The password is left out for OAuth or when it is empty, and decode treats a missing
            // element 7 as no password.
            if (!e.oauth && !e.imapPassword.isNullOrEmpty()) inc.put(e.imapPassword)
            val out = JSONArray().put(SMTP).put(e.smtp.host).put(e.smtp.port).put(sec(e.smtp.security))
                .put(if (e.oauth) AUTH_OAUTH2 else AUTH_CLEARTEXT).put(e.smtp.username)
            if (!e.oauth && !e.smtpPassword.isNullOrEmpty()) out.put(e.smtpPassword)
            val group = JSONArray().put(out).put(JSONArray().put(e.email).put(e.displayName))
            // Aliases with non-ASCII addresses, or the same address as the account in any letter
            // case, are dropped. Decode would reject non-ASCII addresses anyway.
            e.aliases.filter { ascii(it.email) && !it.email.equals(e.email, true) }
                .forEach { group.put(JSONArray().put(it.email).put(it.name)) }
            val pair = JSONArray().put(inc).put(JSONArray().put(group))
            // Size counts only the account's pair, not the frame header or the commas joining
            // pairs, so a finished frame can run slightly over maxBytes.
            val ebytes = pair.toString().toByteArray(Charsets.UTF_8).size
            // A frame is closed only when it already holds something, so an account bigger than
            // maxBytes still gets a frame of its own. With maxBytes 700, accounts of 300, 300 and
            // 200 bytes give frames of 600 and 200 bytes.
            if (cur.isNotEmpty() && size + ebytes > maxBytes) { groups.add(cur); cur = ArrayList(); size = 0 }
            cur.add(pair); size += ebytes
        }
        if (cur.isNotEmpty()) groups.add(cur)
        return groups.mapIndexed { i, g ->
            val root = JSONArray().put(FORMAT).put(JSONArray().put(i + 1).put(groups.size))
            // Each pair is written flat as two root elements, incoming then groups, which is why
            // decode steps through the root two at a time from index 2.
            g.forEach { root.put(it.get(0)).put(it.get(1)) }
            root.toString()
        }
    }

    /** One decoded QR frame: which part it is, and its intact accounts. */
    data class Part(val seq: Int, val total: Int, val entries: List<Entry>, val skipped: Int)

    class FormatException(message: String) : Exception(message)

    /** @throws FormatException with a user-facing message for non-lorlaro, damaged or too-new codes */
    fun decode(text: String): Part {
        val root = runCatching { JSONArray(text.trim()) }.getOrNull()
            ?: throw FormatException("This QR code isn't an account transfer code.")
        // Shape is [format, [seq, total], incoming, groups, ...].
        if (root.length() < 2 || root.opt(0) !is Number) {
            throw FormatException("This QR code isn't an account transfer code.")
        }
        /**
         * Any format number other than FORMAT is refused, so both sides must change it together.
         */
        if (root.getInt(0) != FORMAT) {
            throw FormatException("This transfer code uses a newer format. Update Lorlaro and try again.")
        }
        val misc = root.optJSONArray(1) ?: throw FormatException("This transfer code is damaged.")
        /**
         * A missing seq or total is read as 1, so a frame without them counts as a one-part
         * transfer.
         */
        val seq = misc.optInt(0, 1)
        val total = misc.optInt(1, 1)
        if (seq < 1 || total < 1 || seq > total) throw FormatException("This transfer code is damaged.")
        val out = ArrayList<Entry>()
        var skipped = 0
        var i = 2
        // A damaged entry doesn't cost the rest of the frame; it is counted as skipped.
        while (i + 1 < root.length()) {
            val e = runCatching { entry(root.optJSONArray(i), root.optJSONArray(i + 1)) }.getOrNull()
            if (e != null) out.add(e) else skipped++
            i += 2
        }
        /**
         * A single trailing element left after the pairs counts as one skipped account.
         */
        if (i < root.length()) skipped++ // odd leftover == truncated mid-account
        return Part(seq, total, out, skipped)
    }

    /**
     * A non-string value at the index reads as null, the same as a missing one.
     */
    private fun str(a: JSONArray, i: Int) =
        if (a.length() > i && !a.isNull(i)) a.opt(i) as? String else null

    // Validation failures reject the entry, never the whole scan.
    private fun entry(inc: JSONArray?, groups: JSONArray?): Entry? {
        if (inc == null || groups == null) return null
        if (inc.optInt(0, -1) != IMAP) return null   // only IMAP is exported
        val host = str(inc, 1)?.takeIf { it.isNotBlank() && ascii(it) } ?: return null
        val port = inc.optInt(2, 0).takeIf { it in 1..65535 } ?: return null
        val security = sec(inc.optInt(3, -1)) ?: return null
        // The auth value only has to be one of the known codes. Beyond that, only OAuth2 changes
        // the result.
        val auth = inc.optInt(4, -1).takeIf { it in setOf(AUTH_NONE, AUTH_CLEARTEXT, AUTH_ENCRYPTED, AUTH_OAUTH2) } ?: return null
        val user = str(inc, 5) ?: return null
        val accountName = str(inc, 6) ?: ""
        val imapPw = str(inc, 7)?.takeIf { it.isNotEmpty() }
        // The first group with a valid outgoing server and at least one identity wins.
        for (g in 0 until groups.length()) {
            val grp = groups.optJSONArray(g) ?: continue
            val o = grp.optJSONArray(0) ?: continue
            if (o.optInt(0, -1) != SMTP) continue
            val sh = str(o, 1)?.takeIf { it.isNotBlank() && ascii(it) } ?: continue
            val sp = o.optInt(2, 0).takeIf { it in 1..65535 } ?: continue
            val ss = sec(o.optInt(3, -1)) ?: continue
            val sa = o.optInt(4, -1).takeIf { it in setOf(AUTH_NONE, AUTH_CLEARTEXT, AUTH_ENCRYPTED, AUTH_OAUTH2) } ?: continue
            val su = str(o, 5) ?: continue
            val smtpPw = str(o, 6)?.takeIf { it.isNotEmpty() }
            // the first identity is the account's own address, the rest are aliases
            val ids = (1 until grp.length()).mapNotNull { k ->
                val id = grp.optJSONArray(k) ?: return@mapNotNull null
                val t = str(id, 0)?.trim() ?: return@mapNotNull null
                // Entries without '@' are skipped without failing the group. A group is used only
                // if at least one identity survives.
                if ('@' !in t || !ascii(t)) return@mapNotNull null
                Identity(str(id, 1) ?: "", t)
            }
            if (ids.isEmpty()) continue

            return Entry(
                email = ids.first().email, displayName = ids.first().name,
                accountName = accountName.ifBlank { ids.first().email },
                imap = ServerConfig(host, port, security, user),
                smtp = ServerConfig(sh, sp, ss, su),
                oauth = auth == AUTH_OAUTH2 || sa == AUTH_OAUTH2,
                imapPassword = imapPw, smtpPassword = smtpPw,
                aliases = ids.drop(1),
            )
        }
        return null
    }

    /** Reassembles possibly out-of-order frames; parts must agree on the total. */
    class Collector {
        var total = 0; private set
        private val parts = sortedMapOf<Int, Part>()
        val scanned get() = parts.size
        /**
         * Done only after at least one part and every seq from 1 to total is present.
         */
        val done get() = total > 0 && parts.size == total

        /** @return false if [p] belongs to a different transfer than the scan in progress */
        fun add(p: Part): Boolean {
            // The first part added fixes the total. A part with the same seq replaces the earlier
            // one, so scanning a frame twice does not count twice.
            if (total != 0 && p.total != total) return false
            total = p.total; parts[p.seq] = p; return true
        }

        fun missing(): List<Int> = (1..total).filter { it !in parts }
        /**
         * The sorted map yields entries in seq order, whatever order the frames were scanned in.
         */
        val entries: List<Entry> get() = parts.values.flatMap { it.entries }
        val skipped get() = parts.values.sumOf { it.skipped }
        fun reset() { total = 0; parts.clear() }
    }
}
