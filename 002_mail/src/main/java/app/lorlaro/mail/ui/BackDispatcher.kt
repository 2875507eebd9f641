package app.lorlaro.mail.ui

/**
 * Ordered stack of back handlers (innermost = last). The innermost ENABLED handler wins.
 */
object BackDispatcher {
    class Handler(val enabled: () -> Boolean, val run: () -> Unit)
    private val handlers = mutableListOf<Handler>()
    fun add(h: Handler) { handlers += h }
    fun remove(h: Handler) { handlers.remove(h) }

    /** Runs the innermost enabled handler; returns whether back was consumed. */
    fun back(): Boolean = handlers.lastOrNull { it.enabled() }?.run()?.let { true } ?: false
}
