/*
 * Replaces the system event queue with a subclass that skips a mouse move or drag when a matching
 * newer one is already waiting, so only the last event of a burst reaches listeners. install
 * pushes that queue at most once per process, and dropped counts the skipped events.
 */
package app.lorlaro.mail.desktop

/**
 * Coalesces bursts of mouse-moved/dragged events in the system queue down to the newest one. A
 * drop-only dedup over a push()ed EventQueue: an event is dropped only when the next queued event of
 * the same type comes from the same source with equal modifiers; everything else is dispatched
 * normally.
 * Coalesces mouse move/drag events: a MOUSE_MOVED/MOUSE_DRAGGED event is dropped if
 * another event of the same type from the same source with the same modifiers is
 * already in the queue. [dropped] counts the skipped events.
 */
object MoveCoalescer {
    @Volatile var dropped: Long = 0; private set
    private var installed = false

    /** Install once; safe to call repeatedly. No-op with -Dlorlaro.noCoalesce=true. */
    fun install() {
        if (installed || java.lang.Boolean.getBoolean("lorlaro.noCoalesce")) return
        // Installing twice would push a second queue on top of the first.
        installed = true
        java.awt.Toolkit.getDefaultToolkit().systemEventQueue.push(object : java.awt.EventQueue() {
            override fun dispatchEvent(e: java.awt.AWTEvent) {
                // Looks ahead via peekEvent and drops this move/drag only when a newer one of the same
                // type from the same source with the same modifiers is already queued; a modifier
                // change or a different source ends the burst.
                if (e is java.awt.event.MouseEvent &&
                    (e.id == java.awt.event.MouseEvent.MOUSE_MOVED || e.id == java.awt.event.MouseEvent.MOUSE_DRAGGED)) {
                    // Only the current event is dropped, so the queued one still delivers the
                    // newest pointer position.
                    // peekEvent returns the first queued event with this id from any source. For
                    // example, with three queued moves from one component and no button change,
                    // the first two are dropped, the third is dispatched, and dropped rises by 2.
                    val n = peekEvent(e.id)
                    // Events from another component or with different buttons or keys held are
                    // never merged.
                    if (n is java.awt.event.MouseEvent && n.source === e.source &&
                        n.modifiersEx == e.modifiersEx) {
                        dropped++
                        return
                    }
                }
                super.dispatchEvent(e)
            }
        })
    }
}
