/*
 * Holds the app's light and dark palettes, the composition locals that carry the palette, font and
 * density, a text-style helper, and the LorlaroTheme composable that ties them together.
 * LorlaroTheme turns the mode into a dark flag, picks the matching palette, maps the font enum to
 * a family and builds a Material scheme from that same palette. It then provides all three locals
 * around MaterialTheme, so both Material components and the app's own styles share one palette.
 */
package app.lorlaro.mail.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Each accent feeds two palette slots: the solid accent and a translucent copy of it.
 */
private val Accent = Color(0xFF2072D5)
private val AccentDark = Color(0xFF67A6FB)

/**
 * SndColors takes its arguments by position, so each palette must keep the constructor's order
 * exactly. The leading false is the dark flag.
 */
val LightSnd = SndColors(
    false,
    Color(0xFFFBFBFA), Color(0xFFFFFFFF),
    Color(0xFFF2F2F0), Color(0xFFE9E9E6),
    Color(0xFF17171A), Color(0xFF66666D), Color(0xFF9B9BA1),
    Color(20, 20, 30, 23), Color(10, 10, 14, 81),
    Accent, Accent.copy(alpha = 0.11f), Color.White,
    Color(0xFFD33A3C), Color(0xFF319751), Color(0xFFE48E26), Color(0xFFEC7C0E),
    Color(0xFFF0D777).copy(alpha = 0.6f),
    Color(0xFF222226), Color(0xFFF2F2F3), Color(0xFF83BAFF),
    Color.White, Color.White,
)

/**
 * Same order as LightSnd, with the dark flag set to true. The four colors on the danger row are
 * identical in both palettes.
 */
val DarkSnd = SndColors(
    true,
    Color(0xFF0E0E10), Color(0xFF19191C),
    Color(0xFF222226), Color(0xFF2C2C31),
    Color(0xFFF1F1F3), Color(0xFFA3A3AA), Color(0xFF6E6E75),
    Color.White.copy(alpha = 0.08f), Color.Black.copy(alpha = 0.55f),
    AccentDark, AccentDark.copy(alpha = 0.16f), Color(0xFF0B0B10),
    Color(0xFFD33A3C), Color(0xFF319751), Color(0xFFE48E26), Color(0xFFEC7C0E),
    Color(0xFF977E0D).copy(alpha = 0.45f),
    Color(0xFFECECEF), Color(0xFF161618), Color(0xFF0160C1),
    Color(0xFF222226), Color(0xFF2C2C31),
)

/**
 * Static local: a new value recomposes everything under the provider. Code outside LorlaroTheme
 * gets LightSnd.
 */
val LocalSnd = staticCompositionLocalOf { LightSnd }
val LocalUiFont = staticCompositionLocalOf<FontFamily> { FontFamily.Default } // set per UiFont
/** The chosen layout density; rows read it through [Snd.density]. */
val LocalUiDensity = staticCompositionLocalOf { Density.Comfortable }

/** Text style with the app's chosen UI font — use everywhere instead of raw sp.TextStyle. */
@Composable
fun ts(
    size: Float,
    weight: Int = 400,
    color: Color = Snd.c.tx,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    lineHeight: Float? = null,
): TextStyle = TextStyle(
    fontSize = size.sp,
    fontFamily = Snd.font,
    fontWeight = FontWeight(weight),
    color = color,
    letterSpacing = letterSpacing,
    lineHeight = if (lineHeight != null) (size * lineHeight).sp else TextUnit.Unspecified,
)

@Composable
fun LorlaroTheme(
    mode: ThemeMode,
    font: UiFont,
    density: Density = Density.Comfortable,
    content: @Composable () -> Unit,
) {
    // System calls isSystemInDarkTheme on each composition, so the theme follows the device
    // setting.
    val dark = when (mode) { ThemeMode.Light -> false; ThemeMode.Dark -> true; ThemeMode.System -> isSystemInDarkTheme() }
    val c = if (dark) DarkSnd else LightSnd
    // Used as an expression, this when must cover every UiFont, so a new entry fails to compile
    // until a branch is added here.
    val family = when (font) {
        UiFont.Figtree -> Fonts.figtree
        UiFont.PlusJakarta -> Fonts.plusJakarta
        UiFont.IbmPlex -> Fonts.ibmPlex
    }
    // Both branches set the same seven roles from the palette. Roles left out take the defaults of
    // whichever builder runs.
    val scheme = if (dark) darkColorScheme(
        primary = c.accent, onPrimary = c.onAccent, background = c.bg, onBackground = c.tx,
        surface = c.surface, onSurface = c.tx, error = c.danger,
    ) else lightColorScheme(
        primary = c.accent, onPrimary = c.onAccent, background = c.bg, onBackground = c.tx,
        surface = c.surface, onSurface = c.tx, error = c.danger,
    )
    // The locals wrap MaterialTheme so content sees them alongside the scheme.
    CompositionLocalProvider(LocalSnd provides c, LocalUiFont provides family, LocalUiDensity provides density) {
        // Content composes inside both the locals and MaterialTheme.
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
