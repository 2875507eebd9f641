package app.lorlaro.mail.desktop

import androidx.compose.ui.window.FrameWindowScope
import app.lorlaro.mail.AppState

/** Hands this window's frame to [wire] together with its state and the app scope. */
fun FrameWindowScope.wireWindow(state: AppState, thisWindow: FrameWindowScope) {
    wire(state, thisWindow.window, appScope)
}
