/*
 * Holds one lifecycle owner and observer pair, and undoes that registration when Compose ends the
 * effect that returned this object.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Removes the observer once the effect is disposed.
class RemoveLifecycleObserver(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Without this call, the observer would stay attached to the owner's lifecycle after the
        // composable leaves.
        owner.lifecycle.removeObserver(observer)
    }
}
