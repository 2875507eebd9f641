/*
 * Handles keyboard shortcuts for text selection in a rendered HTML body, using the Meta key when
 * isMacOs is true and Ctrl otherwise. The modifier with C copies whatever selected(...) returns,
 * but only when that result is non-null. The modifier with A selects the whole page. Escape clears
 * both caret states. selA and selB are shared state holding the two ends of the selection, and the
 * handler returns true only when it consumed the key.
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

internal class HtmlBodyKeys(
	private val page: HtmlRender.Page?,
	private val selA: MutableState<HtmlRender.Caret?>,
	private val selB: MutableState<HtmlRender.Caret?>,
	private val clipboard: ClipboardManager,
) : (KeyEvent) -> Boolean {
	override fun invoke(e: KeyEvent): Boolean {
		// Only key-down counts, so one press can't trigger twice on key-up; other events return
		// false and pass on.
		if (e.type != KeyEventType.KeyDown) return false
		val mod = if (isMacOs) e.isMetaPressed else e.isCtrlPressed
		return when {
			mod && e.key == Key.C && selected(page, selA, selB) != null -> {
				copy(clipboard, selected(page, selA, selB))
				true
			}
			mod && e.key == Key.A && page != null -> {
				selectAll(page, selA, selB)
				true
			}
			// Escape is consumed only while a selection anchor exists; otherwise it returns false
			// so other handlers still get it.
			e.key == Key.Escape && selA.value != null -> {
				selA.value = null
				selB.value = null
				true
			}
			else -> false
		}
	}
}
