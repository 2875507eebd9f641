package app.lorlaro.mail.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.util.Base64
import javax.imageio.ImageIO
import javax.xml.parsers.DocumentBuilderFactory
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Entities
import org.jsoup.safety.Safelist
import org.w3c.dom.Node
import org.xhtmlrenderer.simple.XHTMLPanel

/**
 * Renders untrusted HTML email through Flying Saucer (org.xhtmlrenderer), a
 * pure-Java CSS layout engine, so tables, backgrounds, alignment and colours lay
 * out like a browser.
 *
 * Pipeline:  Jsoup sanitize → styled xhtml shell → hardened XML parse →
 *            XHTMLPanel → paint into a BufferedImage → ImageBitmap + link boxes
 *            + per-character-position text runs (selection/copy). Layouts far
 *            wider than the column are re-done from [readableHtml] (tables→div).
 *
 * Remote loading is gated by the allowRemote flag via the user agent.
 */
object HtmlRender {

    /** Email-readable HTML from a raw body: <style>, inline styles and sizes are
     *  dropped, and table/pre elements become divs so the text can reflow. */
    internal fun readableHtml(html: String): String {
        val doc = org.jsoup.Jsoup.parse(html)
        doc.select("style").remove()
        for (e in doc.select("*")) {
            e.removeAttr("width").removeAttr("height").removeAttr("nowrap")
            e.removeAttr("style")
            if (e.tagName() in setOf("table", "thead", "tbody", "tfoot", "tr", "td", "th", "pre"))
                e.tagName("div")
            if (e.tagName() == "font") e.removeAttr("size")
        }
        return doc.outerHtml()
    }

    /**
     * Sanitize and serialize to a closed xhtml string. Colour and size live in
     * CSS (not `font color=`) so Flying Saucer applies them.
     */
    fun clean(html: String, allowRemote: Boolean, fontPx: Int, textArgb: Int, linkArgb: Int, dark: Boolean, widthCss: Int = 0): String {
        val safe = Safelist.relaxed().addTags("center", "font", "hr", "span", "div", "style", "big", "small", "s", "strike", "tt", "abbr")
            .addAttributes(":all", "style", "class", "align", "valign", "width", "height", "bgcolor", "color", "dir", "id")
            .addAttributes("table", "border", "cellpadding", "cellspacing", "background")
            .addAttributes("td", "colspan", "rowspan", "nowrap", "background")
            .addAttributes("font", "face", "size")
            .addProtocols("img", "src", "http", "https", "data", "cid")
            .addProtocols("a", "href", "http", "https", "mailto")
            .preserveRelativeLinks(false)
        // Collect the mail's <style> blocks before cleaning; they are re-applied
        // in the xhtml head below, while <style> elements left in the body are dropped.
        val jsoupDoc = Jsoup.parse(html)
        val styles = jsoupDoc.select("style").joinToString("\n") { it.data() }
        // Only the body is cleaned, so head content other than the collected <style> data is
        // discarded.
        val body = Jsoup.clean(jsoupDoc.body().html(), "", safe, Document.OutputSettings().prettyPrint(false))
        val doc = Jsoup.parse(body)
        doc.select("style").remove()
        for (img in doc.select("img")) {
            val src = img.attr("src")
            // Remote images only when allowed; anything but data: and http(s) is dropped.
            val isRemote = src.startsWith("http", ignoreCase = true)
            if (isRemote && !allowRemote) img.remove()
            else if (!src.startsWith("data:") && !isRemote) img.remove()
        }
        // Never let one oversized image lay the page out far wider than the column.
        if (widthCss > 0) for (img in doc.select("img[width]")) {
            // Non-numeric widths such as "100%" parse to null and are left alone.
            val w = img.attr("width").trim().removeSuffix("px").toIntOrNull() ?: continue
            if (w <= widthCss) continue
            val h = img.attr("height").trim().removeSuffix("px").toIntOrNull()
            img.attr("width", widthCss.toString())
            // Height is scaled in proportion: 1200×300 at widthCss 600 becomes 600×150. Long
            // avoids overflow on large products.
            if (h != null) img.attr("height", (h.toLong() * widthCss / w).toInt().toString()) else img.removeAttr("height")
        }
        if (!allowRemote) for (e in doc.select("[style]")) // neutralize remote url()s (defense in depth)
            e.attr("style", e.attr("style").replace(Regex("url\\([^)]*\\)", RegexOption.IGNORE_CASE), "none"))
        // Background images given as attributes are never loaded.
        for (it in doc.select("[background]")) it.removeAttr("background")
        // One CSS block: base typography + optional dark-mode overrides.
        val css = buildString {
            append(if (dark) "html{background:transparent}" else "html{background:#ffffff}")
            append("body{margin:0;padding:0;font-family:'Segoe UI','Helvetica Neue',Arial,sans-serif;font-size:${fontPx}px;line-height:1.5;")
            append(if (dark) "color:${hex(textArgb)};background:transparent;" else "color:#1a1a1a;background:#ffffff;")
            append("}img{max-width:100%}table{max-width:100%}pre{white-space:pre-wrap}a{color:${hex(linkArgb)}}")
            // !important beats inline and mail styles, so every background shows through in dark
            // mode.
            if (dark) append(
                "*{background-color:transparent !important;color:${hex(textArgb)} !important}" +
                // Links must win over the reset above or they lose their colour.
                "a{color:${hex(linkArgb)} !important}")
        }
        // Mail <style> goes after the base CSS; url()s are neutralized when remote is blocked.
        val userCss = if (allowRemote) styles
            else styles.replace(Regex("url\\([^)]*\\)", RegexOption.IGNORE_CASE), "none")
        // Serialize the cleaned body's children into our own xhtml shell, whose
        // head carries the CSS above (with @import rules removed).
        doc.outputSettings().syntax(Document.OutputSettings.Syntax.xml)
            .escapeMode(Entities.EscapeMode.xhtml).charset("UTF-8").prettyPrint(false)
        val inner = doc.body().html()
        // The CSS sits inside XML text, so &, < and > must be escaped or the hardened parse fails.
        fun Xml(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\">" +
            "<head><style type=\"text/css\">${Xml(css)}\n${Xml(userCss.replace(Regex("@import[^;]*;"), ""))}</style></head><body>" + inner + "</body></html>")
    }

    private const val MAX_WIDTH = 1600

    /** Text runs of the last render on this thread, picked up by [render]. */
    private val lastRuns = ThreadLocal<List<Run>>()

    internal fun mailPanel(xhtml: String, allowRemote: Boolean, maxWidth: Int): XHTMLPanel {
        val dbf = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            // Untrusted input: no doctype/DTD machinery, no external entities.
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            isExpandEntityReferences = false
        }
        val dom = dbf.newDocumentBuilder().parse(ByteArrayInputStream(xhtml.toByteArray(Charsets.UTF_8)))
        val agent = MailAgent(allowRemote, maxWidth)
        return XHTMLPanel(agent).apply {
            isInteractive = false
            sharedContext.replacedElementFactory = MailImages(agent)
            sharedContext.dotsPerPixel = 1 // scale by rasterising on the bitmap, not CSS
            setDocument(dom, null)
        }
    }

    /** Downscale [src] to [maxWidth] so layout never sees a multi-thousand-px image. */
    private fun scaled(src: BufferedImage, maxWidth: Int): BufferedImage {
        if (maxWidth <= 0 || src.width <= maxWidth) return src
        // For example, 3000×2000 at maxWidth 1000 becomes 1000×666. The floor of 1 keeps very
        // wide, thin images valid.
        val h = (src.height.toLong() * maxWidth / src.width).toInt().coerceAtLeast(1)
        val out = BufferedImage(maxWidth, h, BufferedImage.TYPE_INT_ARGB)
        out.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
            setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            drawImage(src, 0, 0, maxWidth, h, null); dispose()
        }
        return out
    }

    /** A character position in the text runs: (run, character index). */
    data class Caret(val run: Int, val index: Int) : Comparable<Caret> {
        /**
         * Carets order by run, then by index within the run.
         */
        override fun compareTo(other: Caret) = compareValuesBy(this, other, { it.run }, { it.index })
    }

    /** @param widthCss layout/wrap width in CSS px @param scale device px per CSS px */
    fun render(html: String, widthCss: Int, scale: Float, allowRemote: Boolean, dark: Boolean, fontPx: Int, textArgb: Int, linkArgb: Int): Page { val (img, text, links) = renderImage(html, widthCss, scale, allowRemote, dark, fontPx, textArgb, linkArgb); return Page(img.toComposeImageBitmap(), text, links, lastRuns.get() ?: emptyList()) }

    fun renderImage(html: String, widthCss: Int, scale: Float, allowRemote: Boolean, dark: Boolean, fontPx: Int, textArgb: Int, linkArgb: Int): Triple<BufferedImage, String, List<Pair<Rectangle, String>>> = renderImageInternal(html, widthCss, scale, allowRemote, dark, fontPx, textArgb, linkArgb, false)

    private fun renderImageInternal(html: String, widthCss: Int, scale: Float, allowRemote: Boolean, dark: Boolean, fontPx: Int, textArgb: Int, linkArgb: Int, reflowed: Boolean): Triple<BufferedImage, String, List<Pair<Rectangle, String>>> {
        val xhtml = clean(html, allowRemote, fontPx, textArgb, linkArgb, dark, widthCss)
        val panel = mailPanel(xhtml, allowRemote, widthCss)
        // This 1×1 graphics object only supplies font metrics for layout and is disposed before
        // painting.
        val g0 = BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics()
        // Refuse to shrink typography: if the engine laid the page out much wider
        // than the reading column, re-flow it as readable HTML (tables loosened).
        panel.setSize(java.awt.Dimension(widthCss, 10)); panel.isOpaque = false
        panel.doDocumentLayout(g0)
        var w = widthCss.coerceAtLeast(1)
        val pw = panel.preferredSize.width
        // The reflow test is pw > w/0.85, so the column would hold at most 85% of the laid-out
        // width. At w = 600 that threshold is about 705.9, so pw = 706 or more lays out again from
        // readableHtml, and reflowed = true stops a second reflow.
        if (!reflowed && pw > w / 0.85f) { g0.dispose(); return renderImageInternal(readableHtml(html), widthCss, scale, allowRemote, dark, fontPx, textArgb, linkArgb, reflowed = true) } // squeezed ≤85% → reflow
        // Slightly wider bodies: widen the layout (up to MAX_WIDTH) rather than compress text.
        if (!reflowed && pw > w + 2) { w = pw.coerceAtMost(MAX_WIDTH); panel.setSize(java.awt.Dimension(w, 10)); panel.doDocumentLayout(g0) }
        // clamp to a usable bitmap height
        val h0 = (panel.preferredSize.height + 6).coerceIn(1, 30000); g0.dispose()
        // Render at exact device pixels, text-antialiased.
        val pxW = Math.round(widthCss.coerceAtLeast(1) * scale).coerceAtLeast(1)
        // Height follows the same factor as width. With h0 = 900, pxW = 1200 and w = 600, pxH is
        // 1800.
        val pxH = (h0 * (pxW.toFloat() / w)).toInt().coerceAtLeast(1)
        val img = BufferedImage(pxW, pxH, BufferedImage.TYPE_INT_ARGB)
        img.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON)
            setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            scale((pxW.toFloat() / w).toDouble(), (pxW.toFloat() / w).toDouble())
            setClip(0, 0, w, h0); // painting needs a non-null clip
            if (clip == null) setClip(0, 0, w, h0)
            panel.paintComponent(this); dispose()
        }
        // Boxes + run positions are in layout px; when the layout was widened,
        // shrink them to the px of the reading column.
        val k = pxW.toFloat() / w; val fit = k / scale
        val links = ArrayList<Pair<Rectangle, String>>()
        val runs = ArrayList<Run>()
        panel.rootBox?.let { collect(it, links, runs) }
        if (fit < 1f) {
            for (i in links.indices) { val (rc, url) = links[i]; links[i] = Pair(Rectangle((rc.x * fit).toInt(), (rc.y * fit).toInt(), (rc.width * fit).toInt().coerceAtLeast(1), (rc.height * fit).toInt().coerceAtLeast(1)), url) }
            for (i in runs.indices) { val rr = runs[i]; runs[i] = Run(rr.x * fit, rr.y * fit, rr.h * fit, rr.text, FloatArray(rr.xs.size) { j -> rr.xs[j] * fit }) }
        }
        // render reads this on the same thread straight after renderImage returns.
        lastRuns.set(runs)
        // Linear text of the rendered document's body, whitespace collapsed.
        val dom = panel.document
        // If the plain tag-name lookup finds nothing, match <body> in any namespace.
        val bodyNode: Node? = dom.getElementsByTagName("body").item(0) ?: dom.getElementsByTagNameNS("*", "body").item(0)
        val text = (bodyNode?.textContent ?: "").replace(Regex("\\s+"), " ").trim()
        return Triple(img, text, links)
    }

    /**
     * The nearest ancestor <a> that has an href wins, so nested elements inherit their link.
     */
    private fun hrefOf(el: org.w3c.dom.Element): String? = generateSequence(el) { it.parentNode as? org.w3c.dom.Element }
        .firstOrNull { it.localName.equals("a", true) && it.hasAttribute("href") }?.getAttribute("href")

    private fun collect(b: org.xhtmlrenderer.render.Box, links: MutableList<Pair<Rectangle, String>>, runs: MutableList<Run>) {
        val il = b as? org.xhtmlrenderer.render.InlineLayoutBox
        val w = il?.inlineWidth ?: b.width
        // Zero-sized boxes add no clickable area.
        hrefOf(b.element)?.let { if (w > 0 && b.height > 0) links.add(Pair(Rectangle(b.absX, b.absY, w, b.height), it)) }
        for (i in 0 until b.childCount) collect(b.getChild(i), links, runs)
        if (il != null) for (ch in il.inlineChildren) when (ch) {
            // char-accurate run: per-prefix advance, scaled to the laid-out width so
            // the offsets ride the same display scaling as the links above
            is org.xhtmlrenderer.render.InlineText -> { val t = ch.substring ?: ""
                if (t.isNotEmpty() && ch.getWidth() > 0) { val x0 = (il.absX + ch.getX()).toFloat()
                    // adv[i] is the measured width of the first i characters, and adv[0] = 0.
                    // measureFont is not the engine's font, so the prefix widths are only
                    // relative.
                    val adv = FloatArray(t.length + 1) { i -> if (i == 0) 0f else measureFont.getStringBounds(t, 0, i, frc).width.toFloat() }
                    // Rescale those prefixes to the engine's width. For "abc" measured at 24 and
                    // laid out at 30, k = 1.25, so each offset stretches to match. A zero total
                    // gives k = 0, and every offset collapses onto x0.
                    val k = if (adv.last() > 0) ch.getWidth() / adv.last() else 0f
                    val rh = il.height.toFloat().coerceAtLeast(1f)
                    runs.add(Run(x0, il.absY.toFloat(), rh, t, FloatArray(adv.size) { x0 + adv[it] * k }))
                } }
            is org.xhtmlrenderer.render.Box -> collect(ch, links, runs)
        }
    }

    /** Approximate glyph advances for char-accurate selection (15px SansSerif). */
    private val measureFont = java.awt.Font("SansSerif", java.awt.Font.PLAIN, 15)
    private val frc = java.awt.font.FontRenderContext(null, true, true)

    /**
     * Alpha is dropped, because the CSS colour is only #RRGGBB.
     */
    private fun hex(argb: Int) = "#%06X".format(argb and 0xFFFFFF)

    /** User agent serving images (data: always, http(s) only when allowed) and
     *  blocking every other external resource. */
    private class MailAgent(
        private val allowRemote: Boolean,
        private val maxWidth: Int,
    ) : org.xhtmlrenderer.swing.NaiveUserAgent() {
        private val loaded = HashMap<String, BufferedImage?>()
        // Decoded images are kept per agent, so repeated layout passes reuse them. getOrPut treats
        // a stored null as absent, so a URI that yielded nothing is tried again.
        fun image(uri: String): BufferedImage? = loaded.getOrPut(uri) {
            runCatching { load(uri) }.getOrNull()?.let { scaled(it, maxWidth) }
        }
        override fun getImageResource(uri: String) = org.xhtmlrenderer.resource.ImageResource(uri, image(uri)?.let { org.xhtmlrenderer.swing.AWTFSImage.createImage(it) })
        private fun load(uri: String): BufferedImage? = when {
            // Only base64 data: URIs decode. The MIME decoder tolerates line breaks in the
            // payload, and anything else gives null.
            uri.startsWith("data:") -> uri.substringAfter("base64,", "").takeIf { it.isNotEmpty() }?.let { ImageIO.read(ByteArrayInputStream(Base64.getMimeDecoder().decode(it))) }
            allowRemote && (uri.startsWith("http://") || uri.startsWith("https://")) -> {
                // Bounded timeouts + size cap so a sender's images can't hang or
                // exhaust the renderer; image() downscales the result.
                val c = java.net.URI(uri).toURL().openConnection() as java.net.HttpURLConnection
                c.connectTimeout = 8000; c.readTimeout = 10000; c.instanceFollowRedirects = true
                c.setRequestProperty("User-Agent", "Mozilla/5.0")
                // The body is read up to the cap and no further. A decode error is caught by
                // runCatching in image() and becomes no image.
                c.inputStream.use { ImageIO.read(ByteArrayInputStream(it.readNBytes(15_000_000))) }
            }
            else -> null // remote gated off
        }
        override fun getCSSResource(uri: String) =
            // Only the engine's bundled default stylesheet is loaded; any other
            // stylesheet resolves to an empty one.
            super.getCSSResource(
                if (uri == org.xhtmlrenderer.simple.extend.XhtmlCssOnlyNamespaceHandler().defaultStylesheet.orElseThrow().uri) uri
                else "data:text/css,"
            )
        override fun getXMLResource(uri: String): Nothing? = null
        override fun getBinaryResource(uri: String): ByteArray? = null
    }

    private class MailImages(private val agent: MailAgent) : org.xhtmlrenderer.swing.SwingReplacedElementFactory() {
        override fun createReplacedElement(c: org.xhtmlrenderer.layout.LayoutContext, box: org.xhtmlrenderer.render.BlockBox, uac: org.xhtmlrenderer.extend.UserAgentCallback, cssWidth: Int, cssHeight: Int): org.xhtmlrenderer.extend.ReplacedElement? {
            val el = box.element ?: return null
            // Non-image replaced elements keep the Swing defaults.
            if (!c.namespaceHandler.isImageElement(el)) return super.createReplacedElement(c, box, uac, cssWidth, cssHeight)
            val src = c.namespaceHandler.getImageSourceURI(el) ?: ""
            val img = if (src.isBlank()) null else agent.image(src)
            // A missing image keeps its CSS box size, with negatives clamped to 0, so surrounding
            // layout does not depend on whether loading worked.
            return if (img == null) org.xhtmlrenderer.swing.EmptyReplacedElement(cssWidth.coerceAtLeast(0), cssHeight.coerceAtLeast(0))
            else org.xhtmlrenderer.swing.ImageReplacedElement(img, cssWidth, cssHeight)
        }
    }

    /** [x],[y] = run top-left; [xs] = the left edge of every character, then the
     *  right edge of the last one, so an x maps to a caret index in O(line). */
    class Run(val x: Float, val y: Float, val h: Float, val text: String, val xs: FloatArray) {
        val right get() = xs.last()
        /**
         * Linear scan for the nearest edge. The strict < keeps the lower index on a tie, so a
         * point exactly between two characters snaps left.
         */
        fun index(px: Float): Int { var best = 0; var d = Float.MAX_VALUE; for (i in xs.indices) { val e = kotlin.math.abs(xs[i] - px); if (e < d) { d = e; best = i } }; return best }
    }

    class Page(
        val bitmap: ImageBitmap, val text: String,
        private val links: List<Pair<Rectangle, String>>,
        val runs: List<Run> = emptyList(),
    ) {
        /**
         * The first rectangle containing the point wins; coordinates are truncated to ints.
         */
        fun linkAt(x: Float, y: Float): String? = links.firstOrNull { it.first.contains(x.toInt(), y.toInt()) }?.second

        /** Snap a point to the nearest position in the text: its line, then its column. */
        fun caretAt(x: Float, y: Float): Caret? {
            if (runs.isEmpty()) return null
            val onLine = runs.indices.filter { y >= runs[it].y && y < runs[it].y + runs[it].h }
            // On a line, pick the run nearest horizontally; a distance of 0 means x falls inside
            // the run. Off every line, vertical distance counts four times as much, so a nearer
            // line beats a nearer column.
            val i = if (onLine.isNotEmpty()) onLine.minBy { val r = runs[it]; if (x < r.x) r.x - x else if (x > r.right) x - r.right else 0f }
                else runs.indices.minBy { val r = runs[it]; kotlin.math.abs(y - (r.y + r.h / 2)) * 4 + (if (x < r.x) r.x - x else if (x > r.right) x - r.right else 0f) }
            return Caret(i, runs[i].index(x))
        }

        /**
         * With no runs this is Caret(-1, 0); the getOrNull lookups below then skip it.
         */
        val end get() = Caret(runs.lastIndex, runs.lastOrNull()?.text?.length ?: 0)

        /** Text between two carets, in document order: newlines between lines,
         *  spaces across gaps on the same line. */
        fun textBetween(a: Caret, b: Caret): String {
            val (s, e) = if (a <= b) a to b else b to a
            return buildString {
                for (i in s.run..e.run) {
                    val r = runs.getOrNull(i) ?: continue
                    val from = if (i == s.run) s.index else 0; val to = if (i == e.run) e.index else r.text.length
                    if (i > s.run) { val prev = runs[i - 1]
                        // A new line is assumed when the run starts 60% of the previous height
                        // below it, or ends that far above it. Smaller shifts, such as
                        // superscripts, stay on the same line.
                        if (r.y >= prev.y + prev.h * 0.6f || r.y + r.h * 0.6f <= prev.y) append('\n')
                        else if (r.x - prev.right > 1.5f && !endsWith(" ") && !r.text.startsWith(" ")) append(' ') }
                    if (from < to) append(r.text, from.coerceIn(0, r.text.length), to.coerceIn(0, r.text.length))
                }
            }.lines().joinToString("\n") { it.trimEnd() }.trim()
        }

        /** The selection's highlight rectangles, per run, in layout px. */
        fun highlight(a: Caret, b: Caret): List<java.awt.geom.Rectangle2D.Float> {
            val (s, e) = if (a <= b) a to b else b to a
            return (s.run..e.run).mapNotNull { i ->
                val r = runs.getOrNull(i) ?: return@mapNotNull null
                // Indexes are clamped, so a caret past a run's end selects up to the run's last
                // edge.
                val x0 = r.xs[(if (i == s.run) s.index else 0).coerceIn(0, r.text.length)]
                val x1 = r.xs[(if (i == e.run) e.index else r.text.length).coerceIn(0, r.text.length)]
                if (x1 > x0) java.awt.geom.Rectangle2D.Float(x0, r.y, x1 - x0, r.h) else null
            }
        }
    }
}
