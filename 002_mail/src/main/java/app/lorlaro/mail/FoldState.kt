package app.lorlaro.mail

import androidx.compose.runtime.Immutable

// foldable posture. [tabletop] = the device is half-open with a horizontal hinge.
@Immutable
data class FoldState(
    val present: Boolean = false,   // a foldable hinge exists at all
    val vertical: Boolean = true,   // hinge runs top-to-bottom
    val halfOpen: Boolean = false,  // any half-open posture
    val left: Int = 0, val top: Int = 0, val right: Int = 0, val bottom: Int = 0,  // hinge rect
) {
    /**
     * Tabletop needs all three: a hinge, a half-open posture and a horizontal hinge.
     */
    val tabletop get() = present && halfOpen && !vertical
}
