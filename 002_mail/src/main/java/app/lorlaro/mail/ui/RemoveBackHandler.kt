package app.lorlaro.mail.ui

import androidx.compose.runtime.DisposableEffectResult

/** Returned by [BackHandler]; disposing it unregisters the handler. */
class RemoveBackHandler(private val h: BackDispatcher.Handler) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the owning effect leaves composition, so a disposed screen no longer handles
        // back presses.
        BackDispatcher.remove(h)
    }
}
