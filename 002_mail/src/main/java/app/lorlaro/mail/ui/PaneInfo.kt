package app.lorlaro.mail.ui

import androidx.compose.runtime.Immutable

// Which pane role this content has.
@Immutable
data class PaneInfo(
    val role: PaneRole = PaneRole.Single,
) {
    /** True for the List, Reader and Left roles. */
    val split get() = role == PaneRole.List || role == PaneRole.Reader || role == PaneRole.Left
}
