/*
 * Handles key-down events for a recipient suggestion field. Up and down arrows cycle a highlighted
 * index with wraparound, Enter takes the highlighted contact or calls commit when no suggestions
 * exist, and Escape clears the query. True is returned only for consumed events, so key-up events
 * and other keys pass on.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import app.lorlaro.mail.data.Contact
import kotlin.ranges.coerceIn

internal class RecipientKeyHandler(
    private val sugg: List<Contact>,
    private val state: RecipientState,
    private val hi: MutableIntState,
    private val q: RecipientState,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean = if (e.type != KeyEventType.KeyDown) {
        false
    } else when (e.key) {
        Key.DirectionDown -> {
            if (sugg.isEmpty()) {
                false
            } else {
                hi.value = (hi.value + 1) % sugg.size
                true
            }
        }
        Key.DirectionUp -> {
            if (sugg.isEmpty()) {
                false
            } else {
                // Adding the size before the modulo keeps the index non-negative: with 3
                // suggestions, index 0 becomes (0 - 1 + 3) % 3 = 2.
                hi.value = (hi.value - 1 + sugg.size) % sugg.size
                true
            }
        }
        Key.Enter, Key.NumPadEnter -> {
            // The clamp keeps an index left over from a longer suggestion list inside the current
            // list's bounds.
            if (sugg.isEmpty()) state.commit() else state.take(sugg[hi.value.coerceIn(0, sugg.lastIndex)])
            true
        }
        Key.Escape -> {
            if (sugg.isEmpty()) {
                false
            } else {
                q.q = ""
                true
            }
        }
        else -> false
    }
}
