package app.lorlaro.mail.ui

import androidx.compose.ui.input.key.KeyEvent

/** Global keyboard dispatch; the default handler consumes nothing. */
object DeskKeys { var handler: (KeyEvent) -> Boolean = { false } }
