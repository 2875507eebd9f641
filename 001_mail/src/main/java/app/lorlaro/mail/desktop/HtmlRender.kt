package app.lorlaro.mail.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import javax.imageio.ImageIO
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.abs
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Entities
import org.jsoup.safety.Safelist
import org.w3c.dom.Node
import org.xhtmlrenderer.render.Box
import org.xhtmlrenderer.render.InlineText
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
 *
 * Mail HTML -> bitmap on the desktop. Sanitize with jsoup, then lay out and
 * paint through Flying Saucer (Graphics2D). Inline data: images and, when
 * allowed, remote images are loaded. Returns the picture plus a text dump,
 * link areas and text runs for selection.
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
    fun clean(
        html: String, allowRemote: Boolean, fontPx: Int, textArgb: Int, linkArgb: Int,
        dark: Boolean, widthCss: Int = 0,
    ): String {
        val safelist = Safelist.relaxed()
            .addTags("font", "center", "big", "small", "s", "strike", "tt", "abbr", "div", "span", "hr", "style")
            .addAttributes(":all", "style", "class", "align", "valign", "width", "height", "bgcolor", "color", "dir", "id")
            .addAttributes("table", "border", "cellpadding", "cellspacing", "background")
            .addAttributes("td", "colspan", "rowspan", "nowrap", "background")
            .addAttributes("font", "face", "size")
            .addProtocols("img", "src", "http", "https", "data", "cid")
            .addProtocols("a", "href", "http", "https", "mailto")
            .preserveRelativeLinks(false)

        // Only the body goes through the cleaner, so collect the <style>
        // blocks first and re-add them as the stylesheet; otherwise the
        // document's own styles never reach the renderer.
        // Collect the mail's <style> blocks before cleaning; they are re-applied
        // in the xhtml head below, while <style> elements left in the body are dropped.
        val parsedDoc = Jsoup.parse(html)
        val styles = parsedDoc.select("style").joinToString("\n") { it.data() }
        // Only the body is cleaned, so head content other than the collected <style> data is
        // discarded.
        val cleaned = Jsoup.clean(
            parsedDoc.body().html(), "", safelist,
            Document.OutputSettings().prettyPrint(false),
        )
        val doc = Jsoup.parse(cleaned)
        doc.select("style").remove()

        doc.select("img").forEach { img ->
            val src = img.attr("src")
            // Remote images only when allowed; anything but data: and http(s) is dropped.
            // The case-insensitive "http" prefix also matches https. Every source that is neither
            // remote nor data: is removed, cid included.
            val remote = src.startsWith("http", true)
            if (remote && !allowRemote) img.remove()
            else if (!src.startsWith("data:") && !remote) img.remove()
        }
        // Never let one oversized image lay the page out far wider than the column.
        // Senders ship photos at their natural res (often multi-MB). Downscale
        // oversized explicit widths now; the image agent re-scales fetched ones.
        if (widthCss > 0) {
            doc.select("img[width]").forEach { img ->
                // Non-numeric widths such as "100%" parse to null and are left alone.
                val w = img.attr("width").trim().removeSuffix("px").toIntOrNull() ?: return@forEach
                if (w > widthCss) {
                    val h = img.attr("height").trim().removeSuffix("px").toIntOrNull()
                    img.attr("width", widthCss.toString())
                    // Height is scaled in proportion: 1200×300 at widthCss 600 becomes 600×150. Long
                    // avoids overflow on large products.
                    // Keeps the aspect ratio, in Long so large values cannot overflow. For
                    // example, 2400x1600 at widthCss 800 becomes 800x533.
                    if (h != null) img.attr("height", (h.toLong() * widthCss / w).toInt().toString())
                    else img.removeAttr("height")
                }
            }
        }
        if (!allowRemote) {
            doc.select("[style]").forEach { el ->
                val s = el.attr("style")
                // Any url(...) in inline style becomes "none", e.g. "background:url(x)" turns into
                // "background:none", so nothing is fetched.
                el.attr("style", s.replace(Regex("url\\([^)]*\\)", RegexOption.IGNORE_CASE), "none"))
            }
        }
        // Background images given as attributes are never loaded.
        // `background` is a legacy presentational URL attribute: the safelist
        // keeps it and the renderer would fetch it. Strip it always (even with
        // remote images on).
        doc.select("[background]").forEach { it.removeAttr("background") }

        // One CSS block: base typography + optional dark-mode overrides.
        val base = buildString {
            if (dark) {
                // The surface around the mail is transparent (the theme panel
                // shows), and inside the mail every background is cleared and
                // all text takes the theme's colours.
                append("html{background:transparent}")
                append("body{margin:0;padding:0;font-family:'Segoe UI','Helvetica Neue',Arial,sans-serif;")
                append("font-size:${fontPx}px;line-height:1.5;color:${hex(textArgb)};background:transparent;}")
                append("img{max-width:100%}table{max-width:100%}pre{white-space:pre-wrap}")
                append("a{color:${hex(linkArgb)}}")
                // !important beats inline and mail styles, so every background shows through in dark
                // mode.
                // Both rules are !important. The `a` selector below is more specific than `*`, so
                // links keep the link colour while all other text takes the theme colour.
                append("*{background-color:transparent !important;color:${hex(textArgb)} !important}")
                // Links must win over the reset above or they lose their colour.
                append("a{color:${hex(linkArgb)} !important}")
            } else {
                append("html{background:#ffffff}")
                append("body{margin:0;padding:0;font-family:'Segoe UI','Helvetica Neue',Arial,sans-serif;")
                append("font-size:${fontPx}px;line-height:1.5;color:#1a1a1a;background:#ffffff;}")
                append("img{max-width:100%}table{max-width:100%}pre{white-space:pre-wrap}")
                append("a{color:${hex(linkArgb)}}")
            }
        }
        // Mail <style> goes after the base CSS; url()s are neutralized when remote is blocked.
        val css = if (allowRemote) styles
        else Regex("url\\([^)]*\\)", RegexOption.IGNORE_CASE).replace(styles, "none")
        // Serialize the cleaned body's children into our own xhtml shell, whose
        // head carries the CSS above (with @import rules removed).
        doc.outputSettings().apply {
            // XML syntax with XHTML escaping so the output parses with the XML DocumentBuilder
            // below.
            syntax(Document.OutputSettings.Syntax.xml)
            escapeMode(Entities.EscapeMode.xhtml)
            charset("UTF-8")
            prettyPrint(false)
        }
        // @import rules are dropped. The CSS is escaped because the style text is parsed as XML.
        return """<?xml version="1.0" encoding="UTF-8"?><html xmlns="http://www.w3.org/1999/xhtml"><head><style type="text/css">${xmlText(base)}${"\n"}${xmlText(css.replace(Regex("@import[^;]*;"), ""))}</style></head><body>${doc.body().html()}</body></html>"""
    }

    /**
     * Alpha is dropped, because the CSS colour is only #RRGGBB.
     * The alpha byte is dropped; CSS gets #RRGGBB.
     */
    private fun hex(argb: Int): String = "#" + "%06X".format(argb and 0xFFFFFF)

    /**
     * Only &, < and > matter in XML element text; quotes need no escaping there.
     */
    // The CSS sits inside XML text, so &, < and > must be escaped or the hardened parse fails.
    private fun xmlText(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private const val MAX_WIDTH = 1600
    private const val MAX_HEIGHT = 30000

    /**
     * Per-thread so renders on different threads cannot read each other's selection runs.
     */
    /** Text runs of the last render on this thread, picked up by [render]. */
    private val lastRuns = ThreadLocal<List<Run>>()

    internal fun mailPanel(xhtml: String, allowRemote: Boolean, maxWidth: Int): XHTMLPanel {
        val dbf = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            // Untrusted input: no doctype/DTD machinery, no external entities.
            // The generated markup has no doctype, so refusing one costs nothing and blocks
            // entity tricks.
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            isExpandEntityReferences = false
        }
        val dom = dbf.newDocumentBuilder().parse(ByteArrayInputStream(xhtml.toByteArray(Charsets.UTF_8)))
        val agent = MailAgent(allowRemote, maxWidth)
        return XHTMLPanel(agent).apply {
            isInteractive = false
            sharedContext.replacedElementFactory = MailImages(agent)
            // One device pixel per CSS pixel.
            sharedContext.dotsPerPixel = 1 // scale by rasterising on the bitmap, not CSS
            setDocument(dom, null)
        }
    }

    /** Downscale [src] to [maxWidth] so layout never sees a multi-thousand-px image. */
    private fun scaled(src: BufferedImage, maxWidth: Int): BufferedImage {
        // The source comes back unchanged when no cap is set or it already fits.
        if (maxWidth <= 0 || src.width <= maxWidth) return src
        // For example, 3000×2000 at maxWidth 1000 becomes 1000×666. The floor of 1 keeps very
        // wide, thin images valid.
        // Same ratio as the image width. For example, 3000x2000 capped at 1000 gives 666, never
        // below 1.
        val h = (src.height.toLong() * maxWidth / src.width).toInt().coerceAtLeast(1)
        val out = BufferedImage(maxWidth, h, BufferedImage.TYPE_INT_ARGB)
        val g = out.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        g.drawImage(src, 0, 0, maxWidth, h, null)
        g.dispose()
        return out
    }

    /** Document position: run number + character offset within it. Ordered by reading position. */
    /** A character position in the text runs: (run, character index). */
    data class Caret(val run: Int, val index: Int) : Comparable<Caret> {
        /**
         * Carets order by run, then by index within the run.
         */
        override fun compareTo(other: Caret): Int = compareValuesBy(this, other, { it.run }, { it.index })
    }

    /** @param widthCss layout/wrap width in CSS px @param scale device px per CSS px */
    fun render(
        html: String, widthCss: Int, scale: Float, allowRemote: Boolean,
        dark: Boolean, fontPx: Int, textArgb: Int, linkArgb: Int,
    ): Page {
        val (img, plain, links) = renderImage(
            html, widthCss, scale, allowRemote, dark, fontPx, textArgb, linkArgb,
        )
        return Page(img.toComposeImageBitmap(), plain, links, lastRuns.get() ?: emptyList())
    }

    fun renderImage(html: String, widthCss: Int, scale: Float, allowRemote: Boolean, dark: Boolean, fontPx: Int, textArgb: Int, linkArgb: Int): Triple<BufferedImage, String, List<Pair<Rectangle, String>>> = renderImageInternal(html, widthCss, scale, allowRemote, dark, fontPx, textArgb, linkArgb, false)

    private fun renderImageInternal(html: String, widthCss: Int, scale: Float, allowRemote: Boolean, dark: Boolean, fontPx: Int, textArgb: Int, linkArgb: Int, reflowed: Boolean): Triple<BufferedImage, String, List<Pair<Rectangle, String>>> {
        val xhtml = clean(html, allowRemote, fontPx, textArgb, linkArgb, dark, widthCss)
        val panel = mailPanel(xhtml, allowRemote, widthCss)
        // A 1x1 graphics that only supplies font metrics to layout; nothing is drawn on it.
        // This 1×1 graphics object only supplies font metrics for layout and is disposed before
        // painting.
        val g0 = BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics()
        // Refuse to shrink typography: if the engine laid the page out much wider
        // than the reading column, re-flow it as readable HTML (tables loosened).
        // Leave everything the page does not paint transparent.
        panel.setSize(java.awt.Dimension(widthCss, 10)); panel.isOpaque = false
        panel.doDocumentLayout(g0)
        var w = widthCss.coerceAtLeast(1)
        val pw = panel.preferredSize.width
        // The reflow test is pw > w/0.85, so the column would hold at most 85% of the laid-out
        // width. At w = 600 that threshold is about 705.9, so pw = 706 or more lays out again from
        // readableHtml, and reflowed = true stops a second reflow.
        if (!reflowed && pw > w / 0.85f) { g0.dispose(); return renderImageInternal(readableHtml(html), widthCss, scale, allowRemote, dark, fontPx, textArgb, linkArgb, reflowed = true) } // squeezed ≤85% → reflow
        // Slightly wider bodies: widen the layout (up to MAX_WIDTH) rather than compress text.
        // The layout width: the requested viewport for ordinary letters; wide
        // layouts (fixed-width tables) are laid out at their own width, up to
        // the cap, and scaled down when drawn so the whole message fits the pane.
        if (!reflowed && pw > w + 2) { w = pw.coerceAtMost(MAX_WIDTH); panel.setSize(java.awt.Dimension(w, 10)); panel.doDocumentLayout(g0) }
        // clamp to a usable bitmap height
        // 6 px of padding below the content. Pages taller than MAX_HEIGHT are cut off, not scaled.
        val h0 = (panel.preferredSize.height + 6).coerceIn(1, MAX_HEIGHT); g0.dispose()
        // Render at exact device pixels, text-antialiased.
        // Draw at the zoom, shrunk by the same factor the layout exceeds the
        // requested width.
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
            // The clip is in layout units because the scale is already applied; it cuts off anything
            // past the capped height.
            setClip(0, 0, w, h0); // painting needs a non-null clip
            if (clip == null) setClip(0, 0, w, h0)
            panel.paintComponent(this); dispose()
        }
        // Boxes + run positions are in layout px; when the layout was widened,
        // shrink them to the px of the reading column.
        val k = pxW.toFloat() / w; val fit = k / scale
        // Links and selectable text in layout coordinates: a link's rect uses
        // the box's absolute position and, for inline boxes, the width of the
        // inline content rather than the full block width.
        val links = ArrayList<Pair<Rectangle, String>>()
        val runs = ArrayList<Run>()
        panel.rootBox?.let { collect(it, links, runs) }
        // The bitmap was drawn shrunk by `fit`; bring link and run geometry
        // into the same space.
        if (fit < 1f) {
            // Scaled rects keep at least 1 px so tiny links stay hit-testable.
            for (i in links.indices) { val (rc, url) = links[i]; links[i] = Pair(Rectangle((rc.x * fit).toInt(), (rc.y * fit).toInt(), (rc.width * fit).toInt().coerceAtLeast(1), (rc.height * fit).toInt().coerceAtLeast(1)), url) }
            for (i in runs.indices) { val rr = runs[i]; runs[i] = Run(rr.x * fit, rr.y * fit, rr.h * fit, rr.text, FloatArray(rr.xs.size) { j -> rr.xs[j] * fit }) }
        }
        // render reads this on the same thread straight after renderImage returns.
        // Runs travel to render() through this thread-local, so render() must read it on the same
        // thread right after renderImage(). Each call overwrites the previous runs.
        lastRuns.set(runs)
        // Linear text of the rendered document's body, whitespace collapsed.
        val dom = panel.document
        // If the plain tag-name lookup finds nothing, match <body> in any namespace.
        // All runs of whitespace collapse to one space.
        val bodyNode: Node? = dom.getElementsByTagName("body").item(0) ?: dom.getElementsByTagNameNS("*", "body").item(0)
        val text = (bodyNode?.textContent ?: "").replace(Regex("\\s+"), " ").trim()
        return Triple(img, text, links)
    }

    /**
     * The nearest ancestor <a> that has an href wins, so nested elements inherit their link.
     */
    private fun hrefOf(el: org.w3c.dom.Element?): String? =
        generateSequence(el) { it.parentNode as? org.w3c.dom.Element }
            .firstOrNull { it.localName.equals("a", true) && it.hasAttribute("href") }
            ?.getAttribute("href")

    private fun collect(
        b: org.xhtmlrenderer.render.Box,
        links: MutableList<Pair<java.awt.Rectangle, String>>,
        runs: MutableList<Run>,
    ) {
        // Inline boxes report the block's WIDTH; inlineWidth is the actual
        // text extent.
        val inline = b as? org.xhtmlrenderer.render.InlineLayoutBox
        val w = inline?.inlineWidth ?: b.width
        // Zero-sized boxes add no clickable area.
        hrefOf(b.element)?.let { href ->
            if (w > 0 && b.height > 0) links.add(java.awt.Rectangle(b.absX, b.absY, w, b.height) to href)
        }
        for (i in 0 until b.childCount) collect(b.getChild(i), links, runs)
        // Only inline boxes produce text runs. Link rects were already taken for every box, parent
        // before children.
        if (inline == null) return

        // Selectable text: absolute position of each painted text run, with
        // per-column edges so a hit-test maps x -> char index via real layout.
        for (ch in inline.inlineChildren) {
            if (ch is InlineText) {
                // char-accurate run: per-prefix advance, scaled to the laid-out width so
                // the offsets ride the same display scaling as the links above
                val text = ch.substring ?: ""
                if (text.isNotEmpty() && ch.width > 0) {
                    val x0 = (inline.absX + ch.x).toFloat()
                    // Prefix advances in a fixed font, stretched to the run's painted width.
                    // adv[i] is the measured width of the first i characters, and adv[0] = 0.
                    // measureFont is not the engine's font, so the prefix widths are only
                    // relative.
                    val adv = FloatArray(text.length + 1)
                    for (k in 1..text.length) {
                        adv[k] = measureFont.getStringBounds(text, 0, k, frc).width.toFloat()
                    }
                    // Fits the fixed-font advances to the width actually painted. A zero advance
                    // gives stretch 0, so every edge collapses to x0.
                    // Rescale those prefixes to the engine's width. For "abc" measured at 24 and
                    // laid out at 30, k = 1.25, so each offset stretches to match. A zero total
                    // gives k = 0, and every offset collapses onto x0.
                    val stretch = if (adv.last() > 0f) ch.width / adv.last() else 0f
                    runs.add(Run(
                        x0, inline.absY.toFloat(), inline.height.toFloat().coerceAtLeast(1f),
                        text, FloatArray(adv.size) { k -> x0 + adv[k] * stretch },
                    ))
                }
            } else if (ch is Box) {
                collect(ch, links, runs)
            }
        }
    }

    /** Approximate glyph advances for char-accurate selection (15px SansSerif). */
    private val measureFont = java.awt.Font("SansSerif", java.awt.Font.PLAIN, 15)
    private val frc = java.awt.font.FontRenderContext(null, true, true)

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

        override fun getImageResource(uri: String): org.xhtmlrenderer.resource.ImageResource =
            org.xhtmlrenderer.resource.ImageResource(
                uri, image(uri)?.let(org.xhtmlrenderer.swing.AWTFSImage::createImage),
            )

        private fun load(uri: String): BufferedImage? = when {
            uri.startsWith("data:") -> {
                // Only base64 data URIs are decoded; any other data: form yields null.
                // Only base64 data: URIs decode. The MIME decoder tolerates line breaks in the
                // payload, and anything else gives null.
                val b64 = uri.substringAfter("base64,", "")
                if (b64.isEmpty()) null
                else decode(ByteArrayInputStream(java.util.Base64.getMimeDecoder().decode(b64)))
            }
            allowRemote && (uri.startsWith("http://") || uri.startsWith("https://")) ->
                // Bounded timeouts + size cap so a sender's images can't hang or
                // exhaust the renderer; image() downscales the result.
                (java.net.URI(uri).toURL().openConnection() as HttpURLConnection).run {
                    connectTimeout = 8_000; readTimeout = 10_000
                    instanceFollowRedirects = true
                    setRequestProperty("User-Agent", "Mozilla/5.0")
                    // The body is read up to the cap and no further. A decode error is caught by
                    // runCatching in image() and becomes no image.
                    inputStream.use { s ->
                        decode(ByteArrayInputStream(s.readNBytes(15_000_000)))
                    }
                }
            else -> null // remote gated off
        }

        // Reads the header first and subsamples while decoding, so the pixels
        // held in memory stay near the size the page can show.
        private fun decode(input: java.io.InputStream): BufferedImage? {
            val iis = ImageIO.createImageInputStream(input) ?: return null
            iis.use {
                // No reader for the format means no image.
                val reader = ImageIO.getImageReaders(iis).asSequence().firstOrNull() ?: return null
                try {
                    // Forward-only input with metadata ignored; only frame 0 is read.
                    reader.setInput(iis, true, true)
                    val w = reader.getWidth(0)
                    val h = reader.getHeight(0)
                    if (w <= 0 || h <= 0) return null
                    val limitW = if (maxWidth > 0) maxWidth else MAX_WIDTH
                    // Subsample factor: the larger of the width ratio and the ceiling of the
                    // height ratio, never below 1. For example, 4800x65000 with limitW 1600 gives
                    // max(1, 3, 64999/30000+1 = 3) = 3.
                    val sub = maxOf(1, w / limitW, (h - 1) / MAX_HEIGHT + 1)
                    val param = reader.defaultReadParam
                    if (sub > 1) param.setSourceSubsampling(sub, sub, 0, 0)
                    return reader.read(0, param)
                } finally {
                    reader.dispose()
                }
            }
        }

        override fun getCSSResource(uri: String) =
            // Only the engine's bundled default stylesheet is loaded; any other
            // stylesheet resolves to an empty one.
            // External stylesheets are never loaded; an empty one stands in.
            super.getCSSResource(
                if (uri == org.xhtmlrenderer.simple.extend.XhtmlCssOnlyNamespaceHandler().defaultStylesheet.orElseThrow().uri) uri
                else "data:text/css,"
            )
        // No XML document is ever loaded: an empty one stands in.
        override fun getXMLResource(uri: String): org.xhtmlrenderer.resource.XMLResource =
            org.xhtmlrenderer.resource.XMLResource.load(java.io.StringReader("<html/>"))
        override fun getBinaryResource(uri: String): ByteArray? = null
    }

    private class MailImages(private val agent: MailAgent) :
        org.xhtmlrenderer.swing.SwingReplacedElementFactory() {
        override fun createReplacedElement(
            c: org.xhtmlrenderer.layout.LayoutContext,
            box: org.xhtmlrenderer.render.BlockBox,
            uac: org.xhtmlrenderer.extend.UserAgentCallback,
            cssWidth: Int,
            cssHeight: Int,
        ): org.xhtmlrenderer.extend.ReplacedElement? {
            val el = box.element ?: return null
            // Non-image replaced elements keep the Swing defaults.
            if (!c.namespaceHandler.isImageElement(el))
                // Anything that is not an image goes to the default factory.
                return super.createReplacedElement(c, box, uac, cssWidth, cssHeight)
            // A blank or unloadable source gets an empty placeholder of the CSS size, with
            // negative sizes clamped to 0.
            // A missing image keeps its CSS box size, with negatives clamped to 0, so surrounding
            // layout does not depend on whether loading worked.
            val img = c.namespaceHandler.getImageSourceURI(el)
                .orEmpty().takeIf { it.isNotBlank() }?.let(agent::image)
                ?: return org.xhtmlrenderer.swing.EmptyReplacedElement(
                    cssWidth.coerceAtLeast(0), cssHeight.coerceAtLeast(0),
                )
            return org.xhtmlrenderer.swing.ImageReplacedElement(img, cssWidth, cssHeight)
        }
    }

    /** One painted text run with per-column x edges (charIndex 0..n) for hit-testing. */
    /** [x],[y] = run top-left; [xs] = the left edge of every character, then the
     *  right edge of the last one, so an x maps to a caret index in O(line). */
    class Run(val x: Float, val y: Float, val h: Float, val text: String, val xs: FloatArray) {
        val right: Float get() = xs.last()
        /**
         * Linear scan for the nearest edge. The strict < keeps the lower index on a tie, so a
         * point exactly between two characters snaps left.
         */
        fun index(px: Float): Int {
            var best = 0; var d = Float.MAX_VALUE
            // A strict < keeps the first edge on ties.
            xs.forEachIndexed { c, v -> val k = abs(v - px); if (k < d) { d = k; best = c } }
            return best
        }
    }

    /** The rendered page plus interaction data for the pane (links, text runs). */
    class Page(
        val bitmap: ImageBitmap,
        val text: String,
        private val links: List<Pair<java.awt.Rectangle, String>>,
        val runs: List<Run> = emptyList(),
    ) {
        /**
         * The first rectangle containing the point wins; coordinates are truncated to ints.
         * The first rect in collection order wins, which is an enclosing box before its children.
         */
        fun linkAt(x: Float, y: Float): String? =
            links.firstOrNull { it.first.contains(x.toInt(), y.toInt()) }?.second

        /** Nearest caret position to a pixel; columns snap via real glyph advance. */
        /** Snap a point to the nearest position in the text: its line, then its column. */
        fun caretAt(x: Float, y: Float): Caret? {
            if (runs.isEmpty()) return null
            val onLine = runs.indices.filter { y >= runs[it].y && y < runs[it].y + runs[it].h }
            // On a line, pick the run nearest horizontally; a distance of 0 means x falls inside
            // the run. Off every line, vertical distance counts four times as much, so a nearer
            // line beats a nearer column.
            val ri = when {
                onLine.isNotEmpty() -> onLine.minBy {
                    val r = runs[it]
                    if (x < r.x) r.x - x else if (x > r.right) x - r.right else 0f
                }
                else -> runs.indices.minBy {
                    val r = runs[it]
                    // Vertical distance counts four times horizontal, so the caret prefers the
                    // nearest line over the nearest column.
                    abs(y - (r.y + r.h / 2f)) * 4 +
                        (if (x < r.x) r.x - x else if (x > r.right) x - r.right else 0f)
                }
            }
            return Caret(ri, runs[ri].index(x))
        }

        /**
         * With no runs this is Caret(-1, 0); the getOrNull lookups below then skip it.
         * With no runs this is Caret(-1, 0).
         */
        val end: Caret get() = Caret(runs.lastIndex, runs.lastOrNull()?.text?.length ?: 0)

        /** Text between two carets, in document order: newlines between lines,
         *  spaces across gaps on the same line. */
        fun textBetween(a: Caret, b: Caret): String {
            val (s, e) = if (a <= b) a to b else b to a
            val sb = StringBuilder()
            for (i in s.run..e.run) {
                val r = runs.getOrNull(i) ?: continue
                val from = if (i == s.run) s.index else 0
                val to = if (i == e.run) e.index else r.text.length
                if (i > s.run) {
                    val prev = runs[i - 1]
                    // A run starts a new line when it sits more than 60% of a line height below,
                    // or above, the previous one.
                    // A new line is assumed when the run starts 60% of the previous height
                    // below it, or ends that far above it. Smaller shifts, such as
                    // superscripts, stay on the same line.
                    val newLine = r.y >= prev.y + prev.h * 0.6f || r.y + r.h * 0.6f <= prev.y
                    when {
                        newLine -> sb.append('\n')
                        // A gap wider than 1.5 px between runs on one line stands for a space,
                        // unless one is already there.
                        r.x - prev.right > 1.5f && !sb.endsWith(" ") && !r.text.startsWith(" ") ->
                            sb.append(' ')
                    }
                }
                // Clamping keeps carets from another layout inside the run's text.
                if (from < to) sb.append(r.text, from.coerceIn(0, r.text.length), to.coerceIn(0, r.text.length))
            }
            // Drops trailing blanks on each line and blank edges of the whole selection.
            return sb.toString().lines().joinToString("\n") { it.trimEnd() }.trim()
        }

        /** The selection's highlight rectangles, per run, in layout px. */
        fun highlight(a: Caret, b: Caret): List<java.awt.geom.Rectangle2D.Float> {
            val (s, e) = if (a <= b) a to b else b to a
            val out = ArrayList<java.awt.geom.Rectangle2D.Float>()
            for (i in s.run..e.run) {
                val r = runs.getOrNull(i) ?: continue
                val from = if (i == s.run) s.index else 0
                val to = if (i == e.run) e.index else r.text.length
                // Indexes are clamped, so a caret past a run's end selects up to the run's last
                // edge.
                // xs holds text.length+1 edges, so an index equal to the length maps to the run's
                // right edge.
                val x0 = r.xs[from.coerceIn(0, r.text.length)]
                val x1 = r.xs[to.coerceIn(0, r.text.length)]
                if (x1 > x0) out.add(java.awt.geom.Rectangle2D.Float(x0, r.y, x1 - x0, r.h))
            }
            return out
        }
    }
}
