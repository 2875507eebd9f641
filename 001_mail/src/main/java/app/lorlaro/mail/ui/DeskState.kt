package app.lorlaro.mail.ui

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusRequester

/** The desktop window's own selection and search state. */
@Stable
internal class DeskState {
    /** Multi-selected message ids (archive/delete/read/unread act on them). */
    val sel: SnapshotStateList<String> = mutableStateListOf()

    /** Selection anchor. */
    var anchor: String? = null

    /** Live search text. */
    var query by mutableStateOf("")
    /**
     * Observable, unlike anchor, so composables reading it recompose when it changes.
     */
    var searchFocused by mutableStateOf(false)
    /**
     * Must be attached to the search field before requestFocus is called.
     */
    val searchFocus = FocusRequester()
}
