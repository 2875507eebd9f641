package app.lorlaro.mail.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Semantic color palette of the app theme. [dark] tells whether this is the
 * dark variant.
 */
@Immutable
data class SndColors(
    // ── Surface mode flag ──
    val dark: Boolean,
    // ── Surfaces ──
    val bg: Color, val surface: Color, val surface2: Color, val surface3: Color,
    val tx: Color, val tx2: Color, val tx3: Color,
    val sep: Color, val scrim: Color,
    // ── Accent ──
    val accent: Color, val accentSoft: Color, val onAccent: Color,
    // ── Signals ──
    val danger: Color, val ok: Color, val warn: Color,
    val flag: Color,
    // ── Message surfaces ──
    val highlight: Color,
    // ── Toasts, sheets and segmented controls ──
    val toastBg: Color, val toastFg: Color, val toastAction: Color,
    val sheet: Color,
    val segOn: Color,
)
