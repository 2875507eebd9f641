package app.lorlaro.mail.desktop

import androidx.compose.ui.window.FrameWindowScope
import kotlinx.coroutines.delay

// Logs the window's render API once the window has had time to come up
internal suspend fun FrameWindowScope.logRenderer() {
    delay(1500)
    // runCatching keeps a failed renderApi read from throwing to the caller.
    runCatching { System.err.println("renderer=${window.renderApi}") }
}
