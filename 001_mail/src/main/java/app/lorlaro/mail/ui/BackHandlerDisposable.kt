package app.lorlaro.mail.ui

import androidx.compose.runtime.DisposableEffectResult

/** Removes the back handler from [BackDispatcher] when the effect is disposed. */
private class BackHandlerDisposable(private val handler: BackDispatcher.Handler) : DisposableEffectResult {
    /**
     * Takes the handler out of BackDispatcher once the effect leaves composition.
     */
    override fun dispose() = BackDispatcher.remove(handler)
}
