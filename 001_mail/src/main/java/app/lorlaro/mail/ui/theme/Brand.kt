package app.lorlaro.mail.ui.theme

import androidx.compose.ui.graphics.Color

/** Brand green and dark ink colours. */
object Brand {
    /**
     * Both values are opaque ARGB: the top byte FF is alpha.
     */
    val green = Color(0xFF35E01C)
    val ink = Color(0xFF0B0B0C)
}
