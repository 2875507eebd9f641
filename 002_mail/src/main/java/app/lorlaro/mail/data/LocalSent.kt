package app.lorlaro.mail.data

import org.json.JSONArray
import org.json.JSONObject

/** Locally kept sent copies, stored as a JSON array under [KEY]. A sent copy is
 *  just a [Message] (+ its [Body]), so it round-trips via org.json. [read]/[write]
 *  take the raw JSON string.
 *
 *  [read] expires copies after [MAX_AGE_MS] and caps the count at [MAX]. */
object LocalSent {
    const val KEY = "sentCopies"

    /** Drop a local sent copy once it's older than this. */
    private const val MAX_AGE_MS = 3L * 24 * 60 * 60 * 1000 // 3 days
    private const val MAX = 20

    /**
     * Bodies are keyed by message id; a message with no entry is written without bodyHtml/bodyText
     * keys.
     */
    fun write(list: List<Message>, bodies: Map<String, Body>): String =
        JSONArray().apply {
            list.forEach { m ->
                put(
                    JSONObject()
                        .put("id", m.id).put("accountId", m.accountId).put("folder", m.folder)
                        .put("from", m.from).put("email", m.email)
                        .put("to", JSONArray(m.to)).put("cc", JSONArray(m.cc))
                        .put("subject", m.subject).put("preview", m.preview).put("date", m.date)
                        .put("messageId", m.messageId ?: JSONObject.NULL)
                        .put("inReplyTo", m.inReplyTo ?: JSONObject.NULL)
                        .put("references", m.references ?: JSONObject.NULL)
                        .also { o ->
                            bodies[m.id]?.let { b ->
                                o.put("bodyHtml", b.html ?: JSONObject.NULL)
                                 .put("bodyText", b.text ?: JSONObject.NULL)
                            }
                        },
                )
            }
        }.toString()

    /** Rehydrates copies newest-first, dropping any older than [MAX_AGE_MS]
     *  (relative to [now]) then keeping the newest [MAX]. Tolerant of a missing
     *  or corrupt blob — returns empty rather than throwing. */
    fun read(
        text: String?,
        now: Long = System.currentTimeMillis(),
    ): Pair<List<Message>, Map<String, Body>> {
        // Null text becomes "", which JSONArray rejects, so a missing blob takes the same empty
        // path as a corrupt one.
        val arr = runCatching { JSONArray(text ?: "") }.getOrNull() ?: return emptyList<Message>() to emptyMap()
        val out = ArrayList<Message>()
        val bodies = HashMap<String, Body>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id")
            val date = o.optLong("date")
            // optString/optLong fall back to "" and 0, so entries missing id or date are skipped
            // here.
            if (id.isBlank() || date <= 0L) continue
            // A date in the future gives a negative age and is kept.
            if (now - date > MAX_AGE_MS) continue
            out += Message(
                id,
                o.optString("accountId"),
                o.optString("folder"),
                0L,
                o.optString("from"),
                o.optString("email"),
                list(o.optJSONArray("to")),
                list(o.optJSONArray("cc")),
                null,
                o.optString("subject"),
                o.optString("preview"),
                date,
                false,
                false,
                true,
                0,
                text(o, "messageId"),
                text(o, "inReplyTo"),
                text(o, "references"),
                false,
                0,
            )
            val html = text(o, "bodyHtml")
            val plain = text(o, "bodyText")
            // Bodies of copies later cut by the MAX limit stay in this map.
            if (html != null || plain != null) bodies[id] = Body(html, plain, emptyList())
        }
        // Sorting happens after the age filter, so the cap keeps the 20 newest surviving copies.
        val limited = out.sortedByDescending { it.date }.take(MAX)
        return limited to bodies
    }

    /**
     * Both JSON null and blank strings read back as null, so write's NULL markers round-trip.
     */
    private fun text(o: JSONObject, k: String): String? = if (o.isNull(k)) null else o.optString(k).takeIf { it.isNotBlank() }
    private fun list(a: JSONArray?): List<String> {
        if (a == null) return emptyList()
        val out = ArrayList<String>()
        for (i in 0 until a.length()) a.optString(i).takeIf { it.isNotBlank() }?.let { out += it }
        return out
    }
}
