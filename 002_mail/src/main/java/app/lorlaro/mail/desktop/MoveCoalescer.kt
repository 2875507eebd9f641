package app.lorlaro.mail.desktop

import java.awt.AWTEvent
import java.awt.EventQueue
import java.awt.Toolkit
import java.awt.event.MouseEvent

/**
 * Coalesces mouse move/drag events: a MOUSE_MOVED/MOUSE_DRAGGED event is dropped if
 * another event of the same type from the same source with the same modifiers is
 * already in the queue. [dropped] counts the skipped events.
 */
object MoveCoalescer {
    @Volatile var dropped = 0L
        private set

    fun install() {
        // -Dsendular.noCoalesce=true disables the coalescing queue
        if (installed || java.lang.Boolean.getBoolean("lorlaro.noCoalesce")) return
        // Installing twice would push a second queue on top of the first.
        installed = true
        Toolkit.getDefaultToolkit().systemEventQueue.push(object : EventQueue() {
            override fun dispatchEvent(e: AWTEvent) {
                if (e is MouseEvent && (e.id == MouseEvent.MOUSE_MOVED || e.id == MouseEvent.MOUSE_DRAGGED)) {
                    // Only the current event is dropped, so the queued one still delivers the
                    // newest pointer position.
                    val next = peekEvent(e.id) as? MouseEvent
                    // Events from another component or with different buttons or keys held are
                    // never merged.
                    if (next != null && next.source === e.source &&
                        next.modifiersEx == e.modifiersEx) {
                        dropped++
                        return
                    }
                }
                super.dispatchEvent(e)
            }
        })
    }

    private var installed = false
}
