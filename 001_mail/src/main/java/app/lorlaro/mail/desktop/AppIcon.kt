package app.lorlaro.mail.desktop

import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.AffineTransform
import java.awt.geom.Ellipse2D
import java.awt.geom.Path2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.awt.image.ConvolveOp
import java.awt.image.Kernel
import kotlin.math.max
import kotlin.math.min

/**
 * The Lorlaro app mark, drawn with Java2D (no external image assets).
 * Dark squircle + white path-"S" + green notification dot.
 * The Lorlaro mark at any size, drawn from its flat vector path: a bold S over a dark
 * rounded tile, with a green dot.
 */
object AppIcon {
    // Outline of the "S" glyph as SVG path data (M, Q, L and Z commands only)
    /**
     * Absolute path coordinates, parsed by [parse] and placed on the tile by the transform in
     * [image].
     */
    private const val S_PATH =
        "M323 710Q248 710 189.5 693Q131 676 86.5 644Q42 612 7 569L123 438Q173 503 226 524.5" +
            "Q279 546 329 546Q351 546 369 541.5Q387 537 396.5 526.5Q406 516 406 500Q406 486 398 476" +
            "Q390 466 376 458.5Q362 451 345 445Q328 439 311 435.5Q294 432 278 428Q219 415 175 395" +
            "Q131 375 101.5 347.5Q72 320 57.5 284Q43 248 43 203Q43 154 66 113Q89 72 127 42.5Q165 13 214.5 -2.5" +
            "Q264 -18 318 -18Q392 -18 444 -3.5Q496 11 531.5 38Q567 65 593 101L475 215Q454 192 429.5 177" +
            "Q405 162 379 154.5Q353 147 326 147Q301 147 282.5 152Q264 157 254 166.5Q244 176 244 192" +
            "Q244 206 255 216.5Q266 227 283 234Q300 241 319.5 245.5Q339 250 355 253Q410 264 455.5 281.5" +
            "Q501 299 535 325.5Q569 352 587 390Q605 428 605 479Q605 554 567.5 605.5Q530 657 466.5 683.5" +
            "Q403 710 323 710Z"

    /** Parses a path made of M / L / Q / Z commands with absolute coordinates. */
    /**
     * Tokenises into single command letters and plain decimals (optional leading minus, no
     * exponents); spaces and commas only separate. Every command needs its full set of numbers, or
     * n() runs past the end and throws.
     */
    private fun parse(d: String): Path2D.Float {
        val p = Path2D.Float()
        // Splits into single command letters and signed decimal numbers. Commas and spaces only
        // separate tokens.
        val tok = Regex("[MQLZ]|-?[0-9.]+").findAll(d).map { it.value }.toList()
        var i = 0
        fun n() = tok[i++].toFloat()
        var cmd = 'M'
        while (i < tok.size) {
            val t = tok[i]
            // A letter sets the current command. Z closes the subpath at once and takes no
            // numbers.
            // A letter starts a new command. Numbers that follow without a letter repeat the
            // current command.
            if (t.length == 1 && t[0].isLetter()) { cmd = t[0]; i++; if (cmd == 'Z') { p.closePath(); continue } }
            when (cmd) {
                'M' -> { val x = n(); val y = n(); p.moveTo(x, y); cmd = 'L' }
                'L' -> p.lineTo(n(), n())
                'Q' -> p.quadTo(n(), n(), n(), n())
            }
        }
        return p
    }

    private val ink = Color(0x0B, 0x0B, 0x0C)
    private val green = Color(0x35, 0xE0, 0x1C)

    /** The plain squircle mark (also the source of [mac]). */
    fun image(size: Int): BufferedImage {
        val img = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
        // All drawing uses a 1024 grid scaled to the target; size 256 gives k = 0.25.
        // Everything below is drawn in 1024 units. At size 256, k = 0.25. size must be positive,
        // or BufferedImage throws.
        val k = size / 1024.0
        g.scale(k, k) // work in a 1024 coordinate space

        // Dark squircle
        // Tile: a rounded square whose corner radius is 22.5% of the edge.
        val bg = ink
        // This is the arc diameter, so the corner radius is 230.4, 22.5% of the side.
        // The arc arguments are diameters, so 460.8 (45% of 1024) gives a 230.4 radius.
        val r = 1024f * 0.45f
        g.color = bg
        g.fill(RoundRectangle2D.Float(0f, 0f, 1024f, 1024f, r, r))

        // White path "S" (viewport 0..638 x 0..350), scaled and placed on the 1024 grid
        // The S, scaled to 0.86 and offset onto the tile.
        val s = 0.86
        // With s = 0.86: tx = 512 - 274.34 - 46 ≈ 191.66 and ty = 512 - 301 + 34 = 245.
        val tx = 512 - (638 * s) / 2 - 46
        val ty = 512 - (350 * s) + 34
        val glyph = parse(S_PATH)
        // Translate, then scale, so glyph points are scaled by 0.86 first and then offset by (tx,
        // ty).
        // Translate, then scale: each path point is scaled first and then shifted by (tx, ty).
        val at = AffineTransform().apply { translate(tx, ty); scale(s, s) }
        g.color = Color.WHITE
        g.fill(glyph.createTransformedShape(at))

        // Green dot, rotated -10° about its own center
        // The dot, rotated -10° about (790, 222), filled green with an ink ring.
        val old = g.transform
        // The pivot (790, 222) is the ellipse centre: its x, y plus half its 236 x 224 size.
        g.rotate(Math.toRadians(-10.0), 672 + 118.0, 110 + 112.0)
        val ell = Ellipse2D.Float(672f, 110f, 236f, 224f)
        g.color = green
        g.fill(ell)
        // A 40-unit ink stroke rings the dot, 20 units each side of its edge, to part it from the
        // glyph and corner.
        // The stroke is centred on the outline, so half of its 40 units lie outside the ellipse.
        g.color = bg
        g.stroke = BasicStroke(40f)
        g.draw(ell)
        // Restores the transform so later drawing isn't rotated.
        g.transform = old

        g.dispose()
        return img
    }

    /** A macOS icon: the 824px mark on a 1024px canvas with a 100px margin, a soft shadow and an optional badge. */
    fun mac(size: Int = 1024, badge: String? = null): BufferedImage {
        // Always composed at 1024 so shadow and badge geometry stay fixed; other sizes are scaled
        // once at the end.
        val img = BufferedImage(1024, 1024, BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON)

        // Soft drop shadow under the squircle
        val sh = BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB)
        sh.createGraphics().run {
            setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            color = Color(0, 0, 0, 90)
            // Drawn at 1/8 scale: x8 gives the 824 square at 100 with its 0.45 corner ratio,
            // dropped 12px down.
            fill(RoundRectangle2D.Float(12.5f, 14f, 103f, 103f, 46.35f, 46.35f))
            dispose()
        }
        // Blur the shadow: a 5x5 box blur, run twice
        val k = FloatArray(25) { 0.04f }
        var blurred = sh
        // The destination is always null, so each pass gets a new image; ConvolveOp cannot filter
        // in place.
        repeat(2) { blurred = ConvolveOp(Kernel(5, 5, k), ConvolveOp.EDGE_NO_OP, null).filter(blurred, null) }
        g.drawImage(blurred, 0, 0, 1024, 1024, null)

        // The squircle mark on the grid: 824px at (100,100)
        g.drawImage(image(824), 100, 100, null)

        if (badge != null) drawBadge(g, badge)

        g.dispose()
        if (size == 1024) return img
        val out = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        out.createGraphics().run {
            setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
            setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            drawImage(img, 0, 0, size, size, null)
            dispose()
        }
        return out
    }

    /** A macOS-style red notification badge (with its own soft shadow) in the top-right. */
    private fun drawBadge(g: Graphics2D, text: String) {
        val h = 330f
        // A missing family resolves to "Dialog"; take the first one that is installed,
        // with the logical "SansSerif" font as the last resort.
        val font = listOf("Helvetica Neue", "Helvetica", "SansSerif")
            .map { Font(it, Font.BOLD, (h * 0.6f).toInt()) }
            .first { !(it.family == "Dialog" && it.name != "SansSerif") }
        g.font = font
        val fm = g.fontMetrics
        val tw = fm.stringWidth(text).toFloat()
        // Never narrower than h, so short text gives a circle; longer text adds 0.62h (204.6) of
        // padding.
        val w = max(h, tw + h * 0.62f)
        // Right edge at min(1020, 983.4) = 983.4 and top at 40.6, overhanging the squircle's
        // top-right corner.
        val bx = min(1020f, 924 + h * 0.18f) - w
        val by = 100 - h * 0.18f

        // soft shadow, offset down
        val old = g.composite
        // 22% black, 8px lower; the composite is restored so the red pill paints opaque.
        g.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.22f)
        g.color = Color.BLACK
        g.fill(RoundRectangle2D.Float(bx, by + 8f, w, h, h, h))
        g.composite = old

        g.color = Color(0xFF, 0x3B, 0x30)
        g.fill(RoundRectangle2D.Float(bx, by, w, h, h, h))
        g.color = Color.WHITE
        // Centres the ascent+descent box in h, then lifts it by 2% of h (6.6px).
        val baseline = by + (h - (fm.ascent + fm.descent)) / 2f + fm.ascent - h * 0.02f
        g.drawString(text, bx + (w - tw) / 2f, baseline)
    }
}
