package app.lorlaro.mail.data

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

import app.lorlaro.mail.ui.theme.Palette

/**
 * An email signature with one of three layout presets: Classic, Minimal or Free.
 */
@Immutable
data class Signature(
    val id: String,
    val label: String,
    val layout: SigLayout,
    val name: String = "",
    val title: String = "",
    val company: String = "",
    val phone: String = "",
    val web: String = "",
    val color: Color = Palette.sigBlue,
    val disclaimer: Boolean = false,
    val text: String = "",
    /** Optional HTML body; null when not set. */
    val html: String? = null,
)
