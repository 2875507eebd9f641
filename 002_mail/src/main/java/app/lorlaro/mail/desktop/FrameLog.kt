package app.lorlaro.mail.desktop

import java.io.FileOutputStream
import java.io.PrintStream
import java.lang.management.ManagementFactory

/**
 * Frame-lag diagnostics: when `-Dlorlaro.frameLog=<path>` is set, frame timestamps (in
 * nanoseconds) reported here are summarised once a second in one line appended to that file:
 * how many frames, how many were slow (>25 ms), the worst interval in the second, and the GC
 * time accrued over that second. No-op (and no output) when the property is absent.
 */
object FrameLog {
    val path: String? = System.getProperty("lorlaro.frameLog")
    private var out: PrintStream? = null

    private var last = 0L
    private var winStart = 0L
    private var frames = 0
    private var slow = 0
    private var worstMs = 0L
    private var gcAt = 0L

    private fun gcMs(): Long =
        ManagementFactory.getGarbageCollectorMXBeans().sumOf { it.collectionTime.coerceAtLeast(0L) }

    fun frame(t: Long) {
        val p = path ?: return
        if (out == null) {
            // Opens in append mode with auto-flush, so each summary line reaches the file at once.
            out = PrintStream(FileOutputStream(p, true), true)
            winStart = t
            gcAt = gcMs()
        }
        // The first frame has no predecessor, so no interval is counted for it.
        if (last != 0L) {
            val dt = t - last
            // Gaps of 250 ms or more count as idle time, not lag.
            if (dt < 250_000_000L) {
                // Counts intervals under 250 ms, not frames. A 300 ms gap adds nothing to any
                // counter.
                frames++
                if (dt > 25_000_000L) slow++
                if (dt > worstMs * 1_000_000L) worstMs = dt / 1_000_000
            }
        }
        last = t
        // The window is at least one second and closes on the first frame at or after it.
        if (t - winStart >= 1_000_000_000L) {
            val g = gcMs()
            if (frames > 0) out?.println("frames=$frames slow=$slow worstMs=$worstMs gcMs=${g - gcAt}")
            // Counters and the GC baseline reset even when nothing was printed.
            frames = 0; slow = 0; worstMs = 0; winStart = t; gcAt = g
        }
    }

    /** Appends one line of [text] to the log; nothing when logging is off. */
    fun g(text: String) {
        val p = path ?: return
        if (out == null) out = PrintStream(FileOutputStream(p, true), true)
        out?.println(text)
    }
}
