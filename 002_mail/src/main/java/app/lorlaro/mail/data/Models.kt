/*
 * Derives display values for messages: a per-sender palette color, a lowercased subject with reply
 * and forward prefixes stripped, and a byte-size text.
 */
package app.lorlaro.mail.data

import androidx.compose.ui.graphics.Color
import app.lorlaro.mail.ui.theme.Palette

// Floor-mod keeps the palette index non-negative for negative hash codes.
fun senderColor(key: String): Color =
    Palette.sender[((key.lowercase().hashCode() % Palette.sender.size) + Palette.sender.size) % Palette.sender.size]

fun normalizeSubject(s: String): String {
    var t = s.trim()
    // Repeats until nothing changes, so "Re: Fwd: Hi" becomes "hi".
    while (true) {
        val n = t.replace(Regex("^(?i)(re|fw|fwd|aw|wg|sv|vs)(\\[\\d+])?:\\s*"), "").trim()
        if (n == t) break
        t = n
    }
    return t.lowercase()
}

fun humanSize(b: Long): String = when {
    b >= 1_048_576 -> "%.1f MB".format(b / 1_048_576.0)
    // Integer division truncates, so 1536 gives "1 KB".
    b >= 1024 -> "${b / 1024} KB"
    else -> "$b B"
}
