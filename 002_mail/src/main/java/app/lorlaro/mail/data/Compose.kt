/*
 * Builds the HTML and plain-text parts of an outgoing message. sigText and sigHtml render a
 * Signature as a text block or an HTML block, choosing by its layout. render adds the body, the
 * signature and any quoted text to each part, using sigText for the plain part and sigHtml for the
 * HTML part. esc escapes user text before it goes into markup, and hex turns a signature color
 * into a CSS value.
 */
package app.lorlaro.mail.data

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/** Outgoing composition. */
object Compose {
    /**
     * The ampersand is replaced first, so the entities made by the later replacements are not
     * escaped a second time.
     */
    private fun esc(s: String) =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /**
     * Masking drops the alpha byte of the packed ARGB int, so opaque red 0xFFFF0000 becomes
     * "#FF0000".
     */
    private fun hex(c: Color) = "#%06X".format(c.toArgb() and 0xFFFFFF)

    /** Plain-text signature block. */
    fun sigText(s: Signature?): String {
        if (s == null) return ""
        // A free-form signature uses only its text, and the structured fields are ignored.
        if (s.layout == SigLayout.Free) return s.text.trimEnd()
        // Blank entries are dropped, so missing fields leave no empty lines; a blank title with
        // company "Acme" gives just "Acme", with no stray comma.
        return listOf(
            s.name,
            listOf(s.title, s.company).filter { it.isNotBlank() }.joinToString(", "),
            listOf(s.phone, s.web).filter { it.isNotBlank() }.joinToString(" | "),
            if (s.disclaimer) "Confidential: intended only for the named recipient(s)." else "",
        ).filter { it.isNotBlank() }.joinToString("\n")
    }

    /** HTML signature block. */
    fun sigHtml(s: Signature?): String {
        if (s == null) return ""
        // A free-form signature with rich HTML is passed through the mail sanitizer.
        if (s.layout == SigLayout.Free && !s.html.isNullOrBlank()) {
            return "<div style=\"font-family:Arial,sans-serif;font-size:13px;line-height:1.45\">${RichHtml.forMail(s.html)}</div>"
        }
        if (s.layout == SigLayout.Free) {
            // Turn raw http(s) URLs, then bare e-mail addresses, into links.
            var t = esc(s.text.trimEnd())
                .replace(Regex("(https?://[^\\s<]+[^\\s<.,;:!?)\\]])")) { "<a href=\"${it.value}\">${it.value}</a>" }
                .replace(Regex("(?<![\\w/.:@-])([\\w.+-]+@[\\w-]+(\\.[\\w-]+)+)")) { "<a href=\"mailto:${it.value}\">${it.value}</a>" }
                .replace("\n", "<br>")
            return "<div style=\"font-family:Arial,sans-serif;font-size:13px;line-height:1.45\">$t</div>"
        }
        // The name is always added in bold, even when blank, and each optional line after it
        // starts with a break.
        val lines = buildString {
            append("<b>${esc(s.name)}</b>")
            if (s.title.isNotBlank()) append("<br><span style=\"color:${hex(s.color)}\">${esc(s.title)}</span>")
            if (s.company.isNotBlank()) append("<br>${esc(s.company)}")
            val contact = listOf(s.phone, s.web).filter { it.isNotBlank() }.joinToString(" &middot; ") { esc(it) }
            if (contact.isNotBlank()) append("<br><span style=\"color:#666\">$contact</span>")
            if (s.disclaimer) append("<br><span style=\"color:#999;font-size:11px\">Confidential: intended only for the named recipient(s).</span>")
        }
        // Classic layout shows the signature beside a left border in the signature color.
        return if (s.layout == SigLayout.Classic) {
            "<table cellpadding=\"0\" cellspacing=\"0\" style=\"font-family:Arial,sans-serif;font-size:13px;line-height:1.45\"><tr><td style=\"border-left:2px solid ${hex(s.color)};padding-left:12px\">$lines</td></tr></table>"
        } else {
            "<div style=\"font-family:Arial,sans-serif;font-size:13px;line-height:1.45\">$lines</div>"
        }
    }

    /** Produce (html, plain) for sending. */
    fun render(o: Outgoing, sig: Signature?, dash: Boolean): Pair<String, String> {
        val st = sigText(sig)
        val plain = buildString {
            append(o.body.trimEnd())
            // The "-- " delimiter is added only when there is signature text to follow it.
            if (st.isNotEmpty()) { append("\n\n"); if (dash) append("-- \n"); append(st) }
            o.quoted?.let { append("\n\n").append(it) }
        }
        // A rich body keeps its formatting in the HTML part; otherwise the plain body is escaped.
        val bodyHtml = o.bodyHtml?.takeIf { it.isNotBlank() }?.let { RichHtml.forMail(it) }
            ?: esc(o.body.trimEnd()).replace("\n", "<br>")
        val html = buildString {
            append("<html><body><div style=\"font-family:Arial,sans-serif;font-size:14px;line-height:1.5\">")
            append(bodyHtml)
            append("</div>")
            // Free layout with blank text adds no signature here, even when its rich HTML is set.
            if (sig != null && (sig.layout != SigLayout.Free || sig.text.isNotBlank())) {
                append("<br>")
                if (dash) append("<div>-- </div>")
                append(sigHtml(sig))
            }
            o.quoted?.let {
                val lines = it.lines()
                val head = lines.firstOrNull() ?: ""
                // The first quoted line is kept as the header. Each later line loses one leading
                // "> " or ">", so "> hi" becomes "hi" inside the blockquote.
                val rest = lines.drop(1).joinToString("\n") { l -> l.removePrefix("> ").removePrefix(">") }
                append("<br><div style=\"color:#666\">${esc(head)}</div>")
                append("<blockquote style=\"margin:0 0 0 .8ex;border-left:2px solid #ccc;padding-left:1ex;color:#555\">")
                append(esc(rest).replace("\n", "<br>"))
                append("</blockquote>")
            }
            append("</body></html>")
        }
        // The HTML part comes first in the pair, then the plain part.
        return html to plain
    }
}
