package app.lorlaro.mail.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import app.lorlaro.mail.AppState
import app.lorlaro.mail.ComposeMode
import app.lorlaro.mail.Screen
import app.lorlaro.mail.desktop.isMod
import app.lorlaro.mail.desktop.mainFrame
import javax.swing.SwingUtilities

/** Hook desktop views can drop into the key layer. */
object DeskKeys {
    /** Return true when the key was consumed. */
    var handler: (KeyEvent) -> Boolean = { false }
}

/**
 * The desk's keys for [app]'s list and reader, acting through [ops]: Ctrl/Cmd+F goes to the
 * search field; Delete moves the selection or the open message to Trash; Ctrl/Cmd+R replies
 * (with Shift, to all); Up and Down open the previous or next message of the list. Keys are left
 * alone while a sheet or the drawer is open, while the search field has focus and on other screens.
 */
internal fun deskKeys(app: AppState, ops: DeskOps): (KeyEvent) -> Boolean = handler@{ e ->
    val st = ops.st
    if (e.type != KeyEventType.KeyDown || app.sheet != null || app.drawerOpen) return@handler false
    // Compose windows forward their keys here too; only the main window's keys are the desk's.
    val src = (e.nativeKeyEvent as? java.awt.event.KeyEvent)?.component
    val win = src as? java.awt.Window ?: src?.let { SwingUtilities.getWindowAncestor(it) }
    if (win != null && mainFrame != null && win !== mainFrame) return@handler false
    val top = app.top
    if (top !is Screen.Inbox && top !is Screen.Message) return@handler false
    if (e.isMod && e.key == Key.F) return@handler runCatching { st.searchFocus.requestFocus() }.isSuccess
    if (st.searchFocused) return@handler false
    val openId = (top as? Screen.Message)?.id
    when {
        e.key == Key.Delete -> { ops.remove(ops.targets(openId), true); true }
        e.isMod && e.key == Key.R -> {
            ops.reply(openId, if (e.isShiftPressed) ComposeMode.ReplyAll else ComposeMode.Reply); true
        }
        e.key == Key.DirectionDown || e.key == Key.DirectionUp -> {
            val order = app.listOrder
            val i = order.indexOf(openId)
            val next = when {
                i < 0 -> order.firstOrNull()
                e.key == Key.DirectionDown -> order.getOrNull(i + 1)
                else -> order.getOrNull(i - 1)
            }
            if (next != null) { st.sel.clear(); app.rowSelect(next) }
            next != null
        }
        else -> false
    }
}
