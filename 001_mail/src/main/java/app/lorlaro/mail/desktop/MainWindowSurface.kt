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

// Content surface for the main window; on macOS a draggable band is added on top.
@Composable
fun FrameWindowScope.MainWindowSurface(app: AppState) {
        LorlaroApp(app)
        // Declared after LorlaroApp, so the band is drawn over its top edge. It spans the full
        // width but is only titleBarInset tall, so the area below still receives input.
        if (Os.mac) {
            // Draggable band across the title-bar inset so the window can still be moved.
            WindowDraggableArea(Modifier.fillMaxWidth().height(titleBarInset)) { DragBar() }
        }
}
