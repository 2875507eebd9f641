package app.lorlaro.mail.desktop

import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import java.awt.Window

/** Desktop holder for a compose window and its state. */
class ComposeWin(
    val key: Long,
    val app: AppState,
    val first: Screen.Compose,
    val title: String
) {
    /**
     * Starts null; code using this holder must handle having no window.
     */
    var frame: Window? = null
}
