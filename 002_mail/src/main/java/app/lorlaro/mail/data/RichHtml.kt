package app.lorlaro.mail.data

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import com.mohamedrejeb.richeditor.model.RichSpanStyle
import com.mohamedrejeb.richeditor.model.RichTextState

/**
 * HTML helpers for the rich-text compose editor.
 */
object RichHtml {
    /** HTML 4 entity names that are left encoded in mail HTML. */
    private val Html4 = setOf(
        "amp", "lt", "gt", "quot", "nbsp", "copy", "reg", "trade", "hellip", "mdash", "ndash",
        "lsquo", "rsquo", "ldquo", "rdquo", "bull", "euro", "pound", "yen", "cent", "deg",
        "middot", "times", "divide", "laquo", "raquo", "sect", "para", "plusmn", "frac12",
        "frac14", "frac34", "iexcl", "iquest",
    )

    /** HTML5-only entity names and the characters they stand for. */
    private val Html5Extra = mapOf(
        "comma" to ",", "period" to ".", "colon" to ":", "semi" to ";", "excl" to "!",
        "quest" to "?", "apos" to "'", "lpar" to "(", "rpar" to ")", "lsqb" to "[",
        "rsqb" to "]", "lbrack" to "[", "rbrack" to "]", "lcub" to "{", "rcub" to "}",
        "lbrace" to "{", "rbrace" to "}", "sol" to "/", "bsol" to "\\", "num" to "#",
        "dollar" to "$", "percnt" to "%", "plus" to "+", "equals" to "=", "lowbar" to "_",
        "UnderBar" to "_", "hyphen" to "-", "dash" to "-", "ast" to "*", "midast" to "*",
        "commat" to "@", "verbar" to "|", "vert" to "|", "VerticalLine" to "|", "grave" to "`",
        "DiacriticalGrave" to "`", "Hat" to "^", "tilde" to "~", "bullet" to "\u2022",
        "NewLine" to "\n", "Tab" to "\t",
    )

    /** Load a body into the editor: the HTML when there is any, else the plain text. */
    fun load(state: RichTextState, html: String?, text: String) {
        if (!html.isNullOrBlank()) state.setHtml(keepSpaces(html))
        else state.setText(text)
    }

    /** keepSpaces turns `&nbsp;`/`&#160;` into U+00A0, decodes a few
     *  punctuation entities, and moves whitespace that sits between a `>`
     *  and an opening inline tag to just after that tag, e.g.
     *  "<br> <b>" becomes "<br><b> ", so the space stays part of the text. */
    fun keepSpaces(html: String): String {
        val inline = "(?:b|strong|i|em|u|s|strike|del|a|span|mark|code|font|sub|sup)"
        var h = html.replace("&nbsp;", "\u00A0").replace("&#160;", "\u00A0")
        // Punctuation entities become their plain characters.
        h = h
            .replace("&comma;", ",").replace("&period;", ".").replace("&colon;", ":")
            .replace("&semi;", ";").replace("&excl;", "!").replace("&quest;", "?")
            .replace("&apos;", "'").replace("&lpar;", "(").replace("&rpar;", ")")
        var prev: String
        do {
            prev = h
            // The loop repeats until nothing changes, because one pass can expose another match.
            // For example, "<br> <b> <i>" needs two passes to become "<br><b><i>  ".
            h = h.replace(Regex("""(>)([ \t\u00a0]+)(<$inline\b[^>]*>)""", RegexOption.IGNORE_CASE)) {
                "${it.groupValues[1]}${it.groupValues[3]}${it.groupValues[2]}"
            }
        } while (h != prev)
        return h
    }

    /** Does the HTML carry real structure/styling? If not, plain text wins. */
    fun hasFormatting(html: String): Boolean =
        Regex("<(b|strong|i|em|u|s|strike|del|a|ul|ol|mark|h[1-6])\\b|style=", RegexOption.IGNORE_CASE)
            .containsMatchIn(html)

    /** Clean pasted HTML: strip comments, non-content elements and images,
     *  and unwrap a <b style="font-weight:normal"> wrapper, an empty bold
     *  that really means "not bold". */
    fun cleanPasted(html: String): String {
        var h = html // strip comments, style/script blocks, document tags and images
            .replace(Regex("(?is)<!--.*?-->"), "")
            .replace(Regex("(?is)<(script|style|head|title|meta|xml|o:p)[^>]*>.*?</\\1>"), "")
            .replace(Regex("(?is)</?(html|body|meta|link|o:p|xml)[^>]*>"), "")
            .replace(Regex("(?is)<img[^>]*>(\\s*</img>)?"), "")
        // Drawings and embedded media carry no text: drop them outright.
        .replace(Regex("(?is)<(svg|picture|video|audio|iframe|object)[^>]*>.*?</\\1>"), "")
        // unwrap <b ... font-weight:normal ...>
        val m = Regex("(?is)<b\\b[^>]*font-weight:\\s*normal[^>]*>").find(h)
        if (m != null) {
            val endB = h.lastIndexOf("</b>")
            // The last "</b>" in the text is taken as the partner. It must come after the opening
            // tag, or the span would wrap nothing sensible.
            h = if (endB > m.range.last) {
                h.substring(0, m.range.first) + "<span>" +
                    h.substring(m.range.last + 1, endB) + "</span>" +
                    h.substring(endB + "</b>".length)
            } else {
                // can't pair the tags — just remove the open tag rather than
                // mis-wrap everything to the end
                h.removeRange(m.range)
            }
        }
        // a font-weight normalization anywhere else means "not bold" too
        h = h.replace(Regex("(?i)font-weight:\\s*(normal|400|300)\\s*;?"), "")
        return h.trim()
    }

    /** Turn the editor's HTML into mail form:
     *  - keep spaces as in [keepSpaces],
     *  - drop images and `target="_blank"`,
     *  - turn paragraphs into `<div>`s and a `<br>` after a paragraph or list
     *    into a `<div><br></div>` line,
     *  - write `rgba()` colors as `#RRGGBB` (or `transparent`),
     *  - give lists an inline margin and decode HTML5-only entities. */
    fun forMail(html: String): String {
        var h = keepSpaces(html)
        h = h.replace(Regex("(?is)<img[^>]*>(\\s*</img>)?"), "")
            .replace(Regex("""\s+target="_blank""""), "")
            // a `<br>` at the start or right after a paragraph or list
            // becomes its own `<div><br></div>` line
            .replace(Regex("(?i)(?<=</p>|^|</ul>|</ol>)<br\\s*/?>"), "<div><br></div>")
            .replace(Regex("(?i)<p(\\s[^>]*)?>"), "<div$1>")
            .replace(Regex("(?i)</p>"), "</div>")
        // Nearly zero alpha becomes "transparent"; any other alpha is dropped
        // and the color written as plain #RRGGBB.
        h = h.replace(Regex("""rgba\(\s*(\d+),\s*(\d+),\s*(\d+),\s*([\d.]+)\s*\)""")) { m ->
            val (r, g, b) = m.destructured
            val a = m.groupValues[4].toDoubleOrNull() ?: 1.0
            // An unparsable alpha counts as opaque (1.0), so the color is kept rather than hidden.
            if (a <= 0.01) "transparent"
            else "#%02X%02X%02X".format(
                r.toInt().coerceIn(0, 255), g.toInt().coerceIn(0, 255), b.toInt().coerceIn(0, 255),
            )
        }
        // Lists get their indent as an inline style.
        val liStyle = "margin:0 0 0 1.2em;padding:0"
        // Only bare "<ul>" and "<ol>" get the indent. Lists that already carry attributes keep
        // their own styling.
        return h.replace(Regex("<ul>"), "<ul style=\"$liStyle\">")
            .replace(Regex("<ol>"), "<ol style=\"$liStyle\">")
            // named entities outside HTML 4 become their characters
            .decodeEntities()
    }

    /** Keep HTML 4 entities, decode the known HTML5-only ones and leave
     *  unknown names intact. */
    private fun String.decodeEntities(): String =
        replace(Regex("&([A-Za-z][A-Za-z0-9]*);")) { m ->
            val n = m.groupValues[1]
            when {
                n in Html4 -> m.value
                // The key was just checked with "in", so the lookup cannot be null.
                n in Html5Extra -> Html5Extra[n]!!
                else -> m.value
            }
        }

    fun save(state: RichTextState): Pair<String, String?> {
        // Trailing whitespace is trimmed, so a body of only blank lines counts as blank.
        val text = state.toText().trimEnd()
        val html = keepSpaces(state.toHtml())
        // the HTML is kept only when there is text and real formatting
        return text to html.takeIf { text.isNotBlank() && hasFormatting(html) }
    }

    /**
     * A fresh state is used, so converting to text never touches a live editor.
     */
    fun toText(html: String): String = RichTextState().setHtml(keepSpaces(html)).toText()

    /** Mark the newlines of a line-based body as `<br>` so the HTML parser
     *  keeps them instead of collapsing them into spaces. A body with block
     *  tags is left untouched unless it is preformatted. */
    internal fun keepNewlines(html: String): String {
        val h0 = html.replace("\r\n", "\n").replace('\r', '\n')
        val isStructured = Regex("(?i)<(br|p|div|li|tr|h[1-6])\\b").containsMatchIn(h0)
        // Preformatted text holds its lines in literal newlines, so it is
        // rewritten as well.
        val isPreformatted = Regex("(?i)white-space\\s*:\\s*pre|<pre\\b|<textarea\\b").containsMatchIn(h0)
        if (isStructured && !isPreformatted) return h0
        // The three alternatives cover text between two tags, a leading text run with no tag
        // before it, and a trailing run after the last ">". Newlines at the ends of each run are
        // trimmed so no stray "<br>" sits next to tags.
        return h0.replace(Regex(">([^<]*)<|^([^<]+)|>([^<]+)$")) { m ->
            val g = m.groups
            when {
                g[1] != null -> {
                    // whitespace-only text between two tags stays as it is
                    val t = g[1]!!.value
                    // Whitespace-only runs between tags are indentation. Turning them into "<br>"
                    // would add blank lines.
                    val body = if (t.isBlank()) t
                    else t.trim('\n').replace("\n", "<br>")
                    ">$body<"
                }
                g[2] != null -> g[2]!!.value.trim('\n').replace("\n", "<br>")
                else -> ">${g[3]!!.value.trim('\n').replace("\n", "<br>")}"
            }
        }
    }

    /**
     * A pasted HTML fragment parsed outside the live editor: the parsed state,
     * its lines, and the plain text to insert.
     */
    class Prepared(
        internal val src: RichTextState,
        internal val lines: List<Line>,
        /** The text to insert: the parsed lines without list markers, joined by newlines. */
        val plain: String,
    )

    data class Line(val srcStart: Int, val prefix: Int, val list: Int, val text: String)

    private val Bullet = Regex("""^\u2022 """)
    private val Number = Regex("""^\d+\. """)
    private fun prepareWords(t: String) = t.split(Regex("\\s+"))
        .filter { it.isNotEmpty() && it != "•" && !it.matches(Regex("^\\d+\\.$")) }

    fun prepare(html: String, plainHint: String? = null): Prepared? {
        // The order matters. Newlines must become "<br>" before cleaning and parsing, or the
        // parser collapses them. keepSpaces runs last so its tag-adjacent space fix sees the
        // cleaned markup.
        val src = RichTextState().setHtml(keepSpaces(cleanPasted(keepNewlines(html))))
        val full = src.toText()
        if (full.isBlank()) return null
        val lines = mutableListOf<Line>()
        var pos = 0
        // pos tracks each line's start offset in full; the "+1" counts the "\n" removed by split.
        // These offsets index p.src in applyStyles.
        for (raw in full.split('\n')) {
            val prefix = Bullet.find(raw)?.value?.length ?: Number.find(raw)?.value?.length ?: 0
            val list = when { Bullet.containsMatchIn(raw) -> 1; Number.containsMatchIn(raw) -> 2; else -> 0 }
            lines += Line(pos, prefix, list, raw.substring(prefix))
            pos += raw.length + 1
        }// drop blank non-list lines at both ends
        // At least one line is always kept. An all-blank paste has already returned null above.
        while (lines.size > 1 && lines.first().text.isBlank() && lines.first().list == 0) {
            lines.removeAt(0)
        }
        while (lines.size > 1 && lines.last().text.isBlank() && lines.last().list == 0) {
            lines.removeAt(lines.lastIndex)
        }
        val plain = lines.joinToString("\n") { it.text }
        // If the cleaned HTML text has fewer lines than the clipboard text, the
        // parser dropped real content. Fail the paste rather than deliver a partial body.
        if (plainHint != null) {
            val hint = plainHint.replace("\r\n", "\n").replace('\r', '\n').trim('\n')
            val hintLines = hint.split('\n').count { it.isNotBlank() }
            val cleanLines = lines.count { it.text.isNotBlank() }
            // Example: a hint of 100 words and a cleaned text of 89 words gives 89 < 90, so the
            // paste fails.
            if (cleanLines < hintLines ||
                // or more than a tenth of the words went missing
                prepareWords(plain).size < prepareWords(hint).size * 0.9
            ) {
                return null
            }
        }
        return Prepared(src, lines, plain)
    }

    fun insert(state: RichTextState, html: String, plainHint: String? = null): Boolean {
        val p = prepare(html, plainHint) ?: return false
        val start = state.selection.min
        if (state.selection.collapsed) state.addTextAfterSelection(p.plain)
        else state.replaceSelectedText(p.plain)
        // clear the inherited styles first, then stamp the copied styles
        // onto the new range
        if (p.plain.isNotEmpty()) state.clearSpanStyles(TextRange(start, start + p.plain.length))
        applyStyles(state, start, start + p.plain.length, p)
        return true
    }

    /** Map every character of [plain] to its offset in [editor] between
     *  [from] and [to], skipping whitespace runs and list markers the editor
     *  added. Returns null when the two texts don't line up. */
    internal fun align(editor: String, from: Int, to: Int, plain: String): IntArray? {
        val map = IntArray(plain.length)
        var j = from
        var i = 0
        fun ws(c: Char) = c.isWhitespace() || c == '\u00A0'
        while (i < plain.length) {
            // Running past the end of the target range before all of plain is matched means the
            // texts diverge.
            if (j >= to) return null
            val a = plain[i]
            val b = editor[j]
            when {
                // Each character of plain records where it sits in the editor text, so the source
                // styles can be copied across.
                a == b -> { map[i++] = j++ }
                ws(a) && ws(b) -> {
                    val i0 = i
                    // A whitespace run in plain maps entirely onto the first editor whitespace
                    // character. The editor's own run is then consumed, so "a  b" aligns with "a
                    // b".
                    while (i < plain.length && ws(plain[i])) map[i++] = j
                    while (j < to && ws(editor[j])) j++
                    if (i0 == i) return null
                }
                // Extra whitespace that only the editor has, such as list-marker padding, is
                // passed over.
                ws(b) -> j++
                j != from && editor[j - 1] != '\n' && editor[j - 1] != ' ' -> return null
                else -> {
                    // a list marker is skipped only as a whole `marker` +
                    // whitespace at a line or word start
                    val horizontal = Regex("^(\u2022|\\d+\\.|[-*])\\s")
                    // A marker is only skipped when it sits at range start, line start or after a
                    // space. Any other mismatch means the texts differ.
                    if (!horizontal.containsMatchIn(editor.substring(j, minOf(to, j + 6)))) return null
                    // consume marker + whitespace
                    val h = Regex("^(\u2022|\\d+\\.|[-*])\\s+")
                    // The match cannot be null: the six-character window above already matched
                    // marker plus whitespace, and the eight-character window only lets the
                    // whitespace run longer.
                    j = h.find(editor.substring(j, minOf(to, j + 8)))!!.range.last + 1 + j }
            }
        }
        return map
    }

    fun applyStyles(state: RichTextState, from: Int, to: Int, p: Prepared): Boolean {
        val editor = state.toText()
        // offsets below assume the editor text and its annotated string line up
        if (editor.length != state.annotatedString.length) return false
        if (from < 0 || to > editor.length || from > to) return false
        val map = align(editor, from, to, p.plain) ?: return false
        var off = 0
        // collect runs of equal style and link, mapped to editor offsets
        val applies = mutableListOf<Triple<TextRange, SpanStyle, String?>>()
        val starts = mutableListOf<Int>()
        for (l in p.lines) {
            starts += off; var i = 0
            while (i < l.text.length) {
                val si = l.srcStart + l.prefix + i
                // The style is read one source character at a time and reduced by keep, so runs
                // compare only the attributes that survive.
                val st = keep(p.src.getSpanStyle(TextRange(si, si + 1)))
                val lu = (p.src.getRichSpanStyle(TextRange(si, si + 1)) as? RichSpanStyle.Link)?.url
                var k = i + 1
                while (k < l.text.length) {
                    val sk = l.srcStart + l.prefix + k
                    // A run breaks where the mapped editor offsets stop being consecutive. This
                    // happens where align collapsed whitespace or skipped a list marker, so one
                    // range never spans text the paste did not supply.
                    if (map[off + k] != map[off + k - 1] + 1 ||
                        keep(p.src.getSpanStyle(TextRange(sk, sk + 1))) != st ||
                        (p.src.getRichSpanStyle(TextRange(sk, sk + 1)) as? RichSpanStyle.Link)?.url != lu) break
                    k++
                }
                // Runs that have neither a kept style nor a link add nothing and are skipped.
                if (st != SpanStyle() || lu != null) applies += Triple(TextRange(map[off + i], map[off + k - 1] + 1), st, lu)
                i = k
            }
            // The "+1" skips the "\n" that joins lines in plain, keeping off aligned with map.
            off += l.text.length + 1
        }
        for ((r, st, lu) in applies) {
            if (lu != null) state.addLinkToTextRange(lu, r)
            if (st != SpanStyle()) state.addSpanStyle(st, r)
        }
        // turn list lines into editor lists, last line first so earlier
        // offsets stay valid
        var shift = 0
        // Adding a list inserts marker text and lengthens the editor. Walking from the last line
        // keeps map offsets for earlier lines valid, and shift totals the growth for the caret.
        for (k in p.lines.indices.reversed()) {
            val l = p.lines[k]
            if (l.list == 0 || l.text.isEmpty()) continue
            val at = map[starts[k]]
            val lstart = editor.lastIndexOf('\n', at - 1) + 1
            // Skip lines whose editor line already starts with a marker, so a list the editor made
            // itself is not wrapped twice.
            if (!Regex("^(\u2022|\\d+\\.|[-*])\\s").containsMatchIn(editor.substring(lstart, minOf(editor.length, lstart + 6)))) {
                val before = state.annotatedString.length
                state.selection = TextRange(at)
                if (l.list == 1) state.addUnorderedList() else state.addOrderedList()
                shift += state.annotatedString.length - before
            }
        }// caret after the inserted text
        // The caret position is clamped in case the list changes grew or shrank the text
        // differently than shift predicts.
        state.selection = TextRange((to + shift).coerceIn(0, state.annotatedString.length))
        return true
    }

    internal fun keep(s: androidx.compose.ui.text.SpanStyle): androidx.compose.ui.text.SpanStyle {
        val deco = s.textDecoration?.let { d ->
            listOfNotNull(
                TextDecoration.Underline.takeIf { d.contains(TextDecoration.Underline) },
                TextDecoration.LineThrough.takeIf { d.contains(TextDecoration.LineThrough) },
            ).takeIf { it.isNotEmpty() }?.let { TextDecoration.combine(it) }
        }
        return androidx.compose.ui.text.SpanStyle(
            fontWeight = s.fontWeight?.takeIf { (it.weight) >= FontWeight.SemiBold.weight }?.let { FontWeight.Bold },
            fontStyle = s.fontStyle,
            textDecoration = deco,
            // drop colors that are near-black/near-white grays or nearly invisible
            color = keepVisibleColor(s.color) ?: Color.Unspecified,
            background = keepVisibleBg(s.background) ?: Color.Unspecified,
            // only em sizes from 1.1 to 2.5 are kept
            fontSize = s.fontSize.takeIf {
                // Only relative em sizes from 1.1 to 2.5 are kept. Absolute sp sizes from the
                // source page are dropped.
                it.type == TextUnitType.Em && it.value in 1.1f..2.5f
            } ?: TextUnit.Unspecified,
        )
    }

    /** Keep a copied text color unless it is unspecified, nearly transparent,
     *  or a near-black/near-white gray. */
    private fun keepVisibleColor(c: Color): Color? {
        if (c == Color.Unspecified || c.alpha < 0.05f) return null
        // A color counts as gray when its channel spread is under 0.08. Such grays are dropped
        // only when very dark or very light, so they follow the editor's default text color.
        val gray = Math.max(c.red, Math.max(c.green, c.blue)) - Math.min(c.red, Math.min(c.green, c.blue)) < 0.08f
        if (gray && (c.luminance() < 0.2f || c.luminance() > 0.85f)) return null
        return c
    }

    /** Keep a copied background unless it is unspecified, nearly transparent,
     *  nearly white or nearly black. */
    private fun keepVisibleBg(c: Color): Color? {
        if (c == Color.Unspecified || c.alpha < 0.05f) return null
        // Near-white and near-black backgrounds are dropped whatever their hue, since they would
        // read as page background.
        return if (c.luminance() > 0.93f || c.luminance() < 0.04f) null else c
    }
}
