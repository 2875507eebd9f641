/*
 * Runs as a suspend function on a coroutine scope: it optionally waits, sets the app state's
 * toast, waits again, then clears it.
 */
package app.lorlaro.mail

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// shows the toast after [delayMs], keeps it for [durationMs], then clears it
internal class TimedToast(
    private val delayMs: Long,
    private val state: AppState,
    private val msg: String,
    private val undo: (() -> Unit)?,
    private val countdownTo: Long?,
    private val undoLabel: String,
    private val durationMs: Long,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A zero or negative delay shows the toast at once.
        if (delayMs > 0) delay(delayMs)
        state.toast = Toast(msg, undo, countdownTo = countdownTo, undoLabel = undoLabel)
        // The toast's visible time is counted from when it appears.
        delay(durationMs)
        state.toast = null
    }
}
