package app.lorlaro.mail.desktop

import androidx.compose.ui.window.FrameWindowScope
import app.lorlaro.mail.AppState

/** Excludes this window from screen capture according to the secure-screen setting of [main]. */
fun FrameWindowScope.excludeSecureScreen(main: AppState) {
    // The setting is read at call time, so a later change applies only on another call.
    WinSystem.excludeFromCapture(window, main.repo.settings.secureScreen)
}
