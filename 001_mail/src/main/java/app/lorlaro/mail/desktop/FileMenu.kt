package app.lorlaro.mail.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.window.MenuBarScope
import app.lorlaro.mail.AppState

/** The compose window's menu bar: a File menu whose only item closes the window (Meta+W). */
@Composable
fun MenuBarScope.FileMenu(w: AppState, cw: ComposeWin, close: (AppState, ComposeWin) -> Unit) = Menu("File") {
    // Meta is the Command key on macOS; close gets both the app state and this compose window.
    Item(
        "Close window",
        onClick = { close(w, cw) },
        shortcut = KeyShortcut(Key.W, meta = true),
    )
}
