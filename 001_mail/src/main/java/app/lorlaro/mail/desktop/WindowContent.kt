package app.lorlaro.mail.desktop

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.FrameWindowScope
import app.lorlaro.mail.AppState
import app.lorlaro.mail.ui.LorlaroApp
import app.lorlaro.mail.ui.titleBarInset

/** The window's content: the shared app over its state, plus on macOS a drag area
 *  spanning the title-bar inset. */
@Composable
fun FrameWindowScope.WindowContent(w: AppState, thisWindow: FrameWindowScope) {
    LorlaroApp(w)
    // Emitted after the app so it stacks over the app's top strip; the empty content block leaves
    // only a drag target.
    if (Os.mac) thisWindow.WindowDraggableArea(Modifier
        .fillMaxWidth()
        .height(titleBarInset)
    ) {}
}
