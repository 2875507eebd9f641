package app.lorlaro.mail.data

/**
 * Conversation (threading) helper. Each message joins a thread around a stable Message-Id node
 * (angle brackets stripped and lowercased, or `id:<id>` when absent); parents come from `In-Reply-To`
 * + the `References` chain. Two messages are in the same thread when connected through those edges —
 * computed here with a tiny union-find over the loaded set, as a pure function.
 */
object Threads {

    /** This message's graph node key: its Message-ID, or a made-up id when it has none. */
    fun node(m: Message): String = mid(m.messageId) ?: "id:${m.id}"

    /** This message's parent node keys (no repeats): In-Reply-To + References. */
    fun parents(m: Message): List<String> {
        val out = ArrayList<String>()
        mid(m.inReplyTo)?.let(out::add)
        // Duplicates are skipped, and the In-Reply-To id stays first.
        // References is split on any whitespace; empty tokens from repeated spaces come back null
        // from mid and are dropped.
        m.references?.split(' ', '\t', '\r', '\n')?.forEach { t ->
            mid(t)?.let { if (it !in out) out.add(it) }
        }
        return out
    }

    /** The Message-ID without `<...>`, in lower case; null when empty. */
    private fun mid(s: String?): String? =
        s?.trim()?.trim('<', '>')?.takeIf { it.isNotEmpty() }?.lowercase()

    /** message id -> stable thread root, for every message (singletons map to their own node). */
    fun group(all: List<Message>): Map<String, String> {
        val parent = HashMap<String, String>()
        for (m in all) {
            // Each node is added as its own root before any union, so `find` always ends.
            val n = node(m)
            // putIfAbsent keeps a link set by an earlier union; put would cut this node loose from
            // its thread.
            parent.putIfAbsent(n, n)
            for (p in parents(m)) {
                parent.putIfAbsent(p, p)
                union(parent, n, p)
            }
        }
        // The root can be a referenced id that matches no loaded message. Replies to an absent
        // parent still group under it.
        // Every map entry already holds its own root before this runs, so messages joined through
        // a shared parent that never arrived resolve to the same root.
        return all.associate { m -> m.id to find(parent, node(m)) }
    }

    private fun find(parent: HashMap<String, String>, x: String): String {
        var r = x
        // A key with no map entry counts as its own root.
        // A key that was never added stops the walk, so `find` returns it unchanged.
        while (parent[r].let { it != null && it != r }) r = parent[r]!!
        // path compression
        // Path compression: every node on the walk is pointed straight at the root.
        var c = x
        while (parent[c].let { it != null && it != r }) {
            val nxt = parent[c]!!
            parent[c] = r
            c = nxt
        }
        return r
    }

    private fun union(parent: HashMap<String, String>, a: String, b: String) {
        val ra = find(parent, a); val rb = find(parent, b)
        if (ra == rb) return
        // Deterministic: the smaller node becomes the root.
        // The lexically smaller root always wins, so the root chosen for a thread does not depend
        // on the order of the messages in the list.
        if (ra < rb) parent[rb] = ra else parent[ra] = rb
    }

}
