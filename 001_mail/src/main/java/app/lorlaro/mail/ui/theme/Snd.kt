package app.lorlaro.mail.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily

/** Accessors for the current theme colours and UI font. */
object Snd {
    /**
     * These getters are composable, so they can be read only during composition. Each returns the
     * nearest provided value.
     */
    val c: SndColors
        @Composable get() = LocalSnd.current

    val font: FontFamily
        @Composable get() = LocalUiFont.current

    val density: Density
        @Composable get() = LocalUiDensity.current
}
