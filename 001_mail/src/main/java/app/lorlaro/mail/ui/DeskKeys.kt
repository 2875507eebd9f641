package app.lorlaro.mail.ui

import androidx.compose.ui.input.key.KeyEvent

/** Hook desktop views can drop into the key layer. */
object DeskKeys {
    /** Return true when the key was consumed. */
    var handler: (KeyEvent) -> Boolean = { false }
}
