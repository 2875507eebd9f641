package app.lorlaro.mail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import app.lorlaro.mail.AppState

/**
 * While [enabled], Esc and the mouse back button in [app]'s window run [onBack] instead of the
 * window's base back step (the handler registered last wins, see [BackDispatcher]).
 */
@Composable
fun BackHandler(app: AppState, enabled: Boolean = true, onBack: () -> Unit) {
    val on by rememberUpdatedState(enabled)
    val run by rememberUpdatedState(onBack)
    DisposableEffect(app) {
        val h = BackDispatcher.Handler(app, { on }) { run() }
        BackDispatcher.add(h)
        RemoveBackHandler(h)
    }
}
