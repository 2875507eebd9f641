package app.lorlaro.mail.data

/**
 * Parsing + validation for recipient fields (To / Cc / Bcc).
 *
 * Accepts both bare addresses (`ada@example.com`) and display-name form
 * (`Ada Lovelace <ada@example.com>`).
 */
object Recipients {

    // `Name <a@b.co>` — capture the name and the inner address.
    private val ANGLE = Regex("""^\s*(.*?)\s*<\s*([^<>\s]+@[^<>\s]+)\s*>\s*$""")

    // Local part and domain can't contain @, whitespace or the separators;
    // the domain needs at least one dot.
    private val PLAIN = Regex("""^[^\s@,;<>]+@[^\s@,;<>]+\.[^\s@,;<>]+$""")

    fun isValid(value: String): Boolean {
        val v = value.trim()
        if (v.isEmpty()) return false
        val m = ANGLE.matchEntire(v)
        // In display-name form only the inner address is checked; the name part is never
        // validated.
        return if (m != null) PLAIN.matches(m.groupValues[2]) else PLAIN.matches(v)
    }

    /** Just the address part. */
    fun addressOf(value: String): String {
        val v = value.trim()
        val m = ANGLE.matchEntire(v)
        return if (m != null) m.groupValues[2] else v
    }

    fun nameOf(value: String): String {
        val v = value.trim()
        val m = ANGLE.matchEntire(v)
        return if (m != null) m.groupValues[1].trim().trim('"', '\'') else ""
    }

    /**
     * Split a raw field into clean recipient tokens, normalised to
     * `Name <addr>` or `addr`, de-duplicated case-insensitively (first wins).
     * A separator inside double quotes is part of the name, and such a name stays quoted.
     * Empty input → empty list; malformed tokens are kept as-is.
     */
    fun parse(raw: String): List<String> =
        raw.split(Regex("""[,;\n](?=(?:[^"]*"[^"]*")*[^"]*$)"""))
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .map { token ->
                val m = ANGLE.matchEntire(token)
                if (m != null) {
                    val name = m.groupValues[1].trim().trim('"', '\'')
                    val addr = m.groupValues[2]
                    if (name.isEmpty()) addr else if (name.any { it in ",;" }) "\"$name\" <$addr>" else "$name <$addr>"
                } else token
            }
            .distinctBy { addressOf(it).lowercase() }

    /**
     * Rank contacts for an autocomplete query. Empty query → most-seen first.
     * Matching prefers email-start, then name-start, then name-word-start, then
     * substring of email, then of name; ties broken by frequency. Capped at [limit].
     */
    fun rank(
        contacts: List<Contact>,
        query: String,
        exclude: Set<String>,
        limit: Int = 6,
    ): List<Contact> {
        val q = query.trim().lowercase()
        // Exclude is compared with the lowercased email, so its entries must be lowercase to
        // match.
        val candidates = contacts.filter { it.email.contains('@') && it.email.lowercase() !in exclude }
        if (q.isEmpty()) return candidates.sortedByDescending { it.count }.take(limit)
        return candidates
            .mapNotNull { c ->
                val email = c.email.lowercase()
                val name = c.name.lowercase()
                val rank = when {
                    email.startsWith(q) -> 0
                    name.startsWith(q) -> 1
                    // Matches any word split on space, hyphen or dot, e.g. "love" matches "Ada
                    // Lovelace".
                    name.split(' ', '-', '.').any { it.startsWith(q) } -> 2
                    email.contains(q) -> 3
                    name.contains(q) -> 4
                    else -> return@mapNotNull null
                }
                // Negated count so the ascending sort puts more frequent contacts first within the
                // same rank.
                Triple(rank, -c.count, c)
            }
            .sortedWith(compareBy({ it.first }, { it.second }))
            .map { it.third }
            .take(limit)
    }

    /** The syntactically valid recipients parsed from [raw]. */
    fun accepted(raw: String): List<String> = parse(raw).filter { isValid(it) }

    /** True if a recipient with the same address is already present in [existing]. */
    fun alreadyThere(existing: List<String>, candidate: String): Boolean {
        val addr = addressOf(candidate)
        // Only addresses are compared, ignoring case; differing display names still count as
        // present.
        return existing.any { addressOf(it).equals(addr, ignoreCase = true) }
    }
}
