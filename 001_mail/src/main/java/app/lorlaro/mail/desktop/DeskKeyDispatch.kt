package app.lorlaro.mail.desktop

import androidx.compose.ui.input.key.KeyEvent
import app.lorlaro.mail.ui.DeskKeys

/** Forwards window key events to [DeskKeys.handler]. */
object DeskKeyDispatch : (KeyEvent) -> Boolean { override fun invoke(e: KeyEvent) = DeskKeys.handler(e) }
