package app.lorlaro.mail.ui

/**
 * Scoped back handling. Owners register on enter and leave; only the
 * **last-entered** enabled handler whose owner is the given one runs.
 * Ordered stack of back handlers (innermost = last). The innermost ENABLED handler wins.
 */
object BackDispatcher {
    /** @param owner the object the handler is scoped to. */
    class Handler(val owner: Any?, val enabled: () -> Boolean, val run: () -> Unit)

    private val handlers = mutableListOf<Handler>()

    fun add(h: Handler) { handlers += h }
    fun remove(h: Handler) { handlers -= h }

    /** Runs the top-most enabled handler for [owner]; false = no handler ran. */
    fun back(owner: Any?): Boolean {
        // Searched from the end so the latest handler wins; owners match by identity, and disabled
        // handlers are skipped.
        val h = handlers.lastOrNull { it.owner === owner && it.enabled() } ?: return false
        h.run()
        return true
    }
}
