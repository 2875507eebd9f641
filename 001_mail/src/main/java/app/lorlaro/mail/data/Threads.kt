package app.lorlaro.mail.data

/**
 * Conversation (threading) helper. Each message joins a thread around a stable Message-Id node
 * (angle brackets stripped and lowercased, or `id:<id>` when absent); parents come from `In-Reply-To`
 * + the `References` chain. Two messages are in the same thread when connected through those edges —
 * computed here with a tiny union-find over the loaded set, as a pure function.
 */
object Threads {
    fun node(m: Message): String = mid(m.messageId) ?: ("id:${m.id}")

    fun parents(m: Message): List<String> {
        val out = mutableListOf<String>()
        mid(m.inReplyTo)?.let { out.add(it) }
        // Duplicates are skipped, and the In-Reply-To id stays first.
        m.references?.split(' ', '\t', '\r', '\n')?.forEach { r -> mid(r)?.let { if (it !in out) out.add(it) } }
        return out
    }

    private fun mid(s: String?): String? =
        s?.trim()?.trim('<', '>')?.takeIf { it.isNotEmpty() }?.lowercase()

    /** message id -> stable thread root, for every message (singletons map to their own node). */
    fun group(all: List<Message>): Map<String, String> {
        val up = HashMap<String, String>()
        fun find(x: String): String {
            var r = x
            // A key that was never added stops the walk, so `find` returns it unchanged.
            while (up[r] != r) { r = up[r] ?: break }
            var c = x
            // Path compression: every node on the walk is pointed straight at the root.
            while (up[c] != c) { val n = up[c] ?: break; up[c] = r; c = n }
            return r
        }
        fun union(a: String, b: String) {
            val ra = find(a); val rb = find(b)
            if (ra == rb) return
            // Deterministic: the smaller node becomes the root.
            if (ra < rb) up[rb] = ra else up[ra] = rb
        }
        for (m in all) {
            // Each node is added as its own root before any union, so `find` always ends.
            val n = node(m); up.getOrPut(n) { n }
            for (p in parents(m)) { up.getOrPut(p) { p }; union(n, p) }
        }
        // The root can be a referenced id that matches no loaded message. Replies to an absent
        // parent still group under it.
        return all.associate { it.id to find(node(it)) }
    }
}
