package app.lorlaro.mail.ui.theme

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font

/**
 * Bundled font families and the Material Symbols icon fonts, loaded from the
 * `/font/` classpath resources.
 */
object Fonts {
    /**
     * Every val below calls this while the object initialises, so the first access to Fonts reads
     * every font file. A missing resource throws NullPointerException there. use closes the stream
     * even when reading fails.
     */
    private fun bytes(name: String): ByteArray =
        Fonts::class.java.getResourceAsStream("/font/$name")!!.use { it.readBytes() }

    // One static cut per weight, read from "<prefix>-<weight>.ttf".
    private fun family(prefix: String, vararg weights: Int): FontFamily =
        FontFamily(weights.map { w -> Font("$prefix-$w", bytes("$prefix-$w.ttf"), FontWeight(w)) })

    /** Figtree static cuts. */
    val figtree = family("figtree", 400, 500, 600, 700, 800)

    /** Plus Jakarta Sans static cuts. */
    val plusJakarta = family("plusjakarta", 400, 500, 600, 700, 800)

    /** IBM Plex static cuts. */
    val ibmPlex = family("ibmplex", 400, 500, 600, 700)

    /** Material Symbols icon font. */
    val Symbols = FontFamily(Font("symbols", bytes("symbols.ttf")))

    /** Filled variant of [Symbols]. */
    val SymbolsFilled = FontFamily(Font("symbols-filled", bytes("symbols-filled.ttf")))

    /** Bold variant of [Symbols]. */
    val SymbolsBold = FontFamily(Font("symbols-bold", bytes("symbols-bold.ttf")))
}
