package app.lorlaro.mail.desktop

import androidx.compose.ui.window.FrameWindowScope
import app.lorlaro.mail.AppState
import java.awt.Frame

/** Hands this window's frame to [wire] together with its state and the app scope. */
fun FrameWindowScope.wireWindow(state: AppState, thisWindow: FrameWindowScope) {
    // The cast throws if the window is not an AWT Frame; wire needs it.
    wire(state, thisWindow.window as Frame, appScope)
}
