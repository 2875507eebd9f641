package app.lorlaro.mail.ui

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusRequester

/**
 * The list shell's local state — the selection, the open-message anchor, the search box and
 * its focus — held in one `@Stable` holder.
 */
@Stable
internal class DeskState {
    /** The keyboard / multi-select selection (stable message ids). More than one = bulk mode. */
    val sel: SnapshotStateList<String> = mutableStateListOf()

    /** The message last opened; an open does not seed the selection ([DeskOps.open] clears it). */
    var anchor: String? = null

    /** The search field's text. */
    var query by mutableStateOf("")
    /**
     * Whether the search field currently has focus — a flag, not the focus itself.
     * Observable, unlike anchor, so composables reading it recompose when it changes.
     */
    var searchFocused by mutableStateOf(false)
    /**
     * Focus entry for the on-screen search.
     * Must be attached to the search field before requestFocus is called.
     */
    val searchFocus = FocusRequester()
}

/**
 * The window's [DeskState], provided by the desktop shell around the list and the reader so the
 * list's selection is the one the toolbar's actions target; null where no shell provides one
 * (the list then keeps its own).
 */
internal val LocalDeskState = staticCompositionLocalOf<DeskState?> { null }
