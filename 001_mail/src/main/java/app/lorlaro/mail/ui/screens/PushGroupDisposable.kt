package app.lorlaro.mail.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Removes the PushGroup's lifecycle observer when the group leaves the composition (Compose [androidx.compose.runtime.DisposableEffect]). */
class PushGroupDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change, before any new
     * effect runs.
     */
    override fun dispose() {
        // Without removal the observer keeps receiving the owner's lifecycle events after the
        // composable is gone.
        owner.lifecycle.removeObserver(observer)
    }
}
