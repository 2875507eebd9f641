/*
 * Handles key presses on a rendered HTML body and returns true when it used the key. Ctrl/Cmd+C
 * copies, Ctrl/Cmd+A selects everything and Escape clears. The selection is the caret pair in selA
 * and selB, which this handler shares with its caller and passes to selected, selectAll and copy.
 */
package app.lorlaro.mail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.ClipboardManager

import app.lorlaro.mail.desktop.HtmlRender

/** Copy / select-all / Escape keys for an HTML body. */
private class HtmlBodyKeyHandler(
    private val p: HtmlRender.Page?,
    private val selA: MutableState<HtmlRender.Caret?>,
    private val selB: MutableState<HtmlRender.Caret?>,
    private val clipboard: ClipboardManager,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Only key-down events act, so key-up never repeats a shortcut.
        if (e.type != KeyEventType.KeyDown) return false
        // Uses the Command key on macOS and Ctrl elsewhere.
        val mod = if (isMacOs) e.isMetaPressed else e.isCtrlPressed
        return when {
            // Ctrl/Cmd+C copies the current selection.
            mod && e.key == Key.C && selected(p, selA, selB) != null -> {
                copy(clipboard, selected(p, selA, selB)); true
            }
            // Ctrl/Cmd+A selects the whole body.
            mod && e.key == Key.A && p != null -> selectAll(p, selA, selB).let { true }
            // Escape clears the selection.
            e.key == Key.Escape && selA.value != null -> {
                // Both carets are cleared together. This case matches only while selA is set, so
                // Escape with no selection returns false and stays unconsumed.
                selA.value = null; selB.value = null; true
            }
            else -> false
        }
    }
}
