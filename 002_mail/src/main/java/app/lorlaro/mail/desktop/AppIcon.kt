package app.lorlaro.mail.desktop

import java.awt.BasicStroke
import java.awt.Color
import java.awt.RenderingHints
import java.awt.geom.AffineTransform
import java.awt.geom.Ellipse2D
import java.awt.geom.Path2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage

/**
 * The Lorlaro mark at any size, drawn from its flat vector path: a bold S over a dark
 * rounded tile, with a green dot.
 */
object AppIcon {

    /**
     * Absolute path coordinates, parsed by [parse] and placed on the tile by the transform in
     * [image].
     */
    private const val S_PATH =
        "M323 710Q248 710 189.5 693Q131 676 86.5 644Q42 612 7 569L123 438Q173 503 226 524.5Q279 546 329 546Q351 546 369 541.5Q387 537 396.5 526.5Q406 516 406 500Q406 486 398 476Q390 466 376 458.5Q362 451 345 445Q328 439 311 435.5Q294 432 278 428Q219 415 175 395Q131 375 101.5 347.5Q72 320 57.5 284Q43 248 43 203Q43 154 66 113Q89 72 127 42.5Q165 13 214.5 -2.5Q264 -18 318 -18Q392 -18 444 -3.5Q496 11 531.5 38Q567 65 593 101L475 215Q454 192 429.5 177Q405 162 379 154.5Q353 147 326 147Q301 147 282.5 152Q264 157 254 166.5Q244 176 244 192Q244 206 255 216.5Q266 227 283 234Q300 241 319.5 245.5Q339 250 355 253Q410 264 455.5 281.5Q501 299 535 325.5Q569 352 587 390Q605 428 605 479Q605 554 567.5 605.5Q530 657 466.5 683.5Q403 710 323 710Z"

    private val ink = Color(0x0B, 0x0B, 0x0C)
    private val green = Color(0x35, 0xE0, 0x1C)

    /** Parses a path made of M / L / Q / Z commands with absolute coordinates. */
    private fun parse(d: String): Path2D.Float {
        val p = Path2D.Float()
        // Splits into single command letters and signed decimal numbers. Commas and spaces only
        // separate tokens.
        Regex("[MQLZ]|-?[0-9.]+").findAll(d).map { it.value }.toList().let { toks ->
            var i = 0
            fun next() = toks[i++].toFloat()
            var cmd = 'M'
            while (i < toks.size) {
                val t = toks[i]
                // A letter starts a new command. Numbers that follow without a letter repeat the
                // current command.
                if (t.length == 1 && t[0].isLetter()) {
                    cmd = t[0]; i++
                    if (cmd == 'Z') { p.closePath(); continue }
                }
                when (cmd) {
                    'M' -> { p.moveTo(next(), next()); cmd = 'L' }
                    'L' -> p.lineTo(next(), next())
                    'Q' -> { val cx = next(); val cy = next(); p.quadTo(cx, cy, next(), next()) }
                }
            }
        }
        return p
    }

    fun image(size: Int): BufferedImage {
        val img = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
        // Everything below is drawn in 1024 units. At size 256, k = 0.25. size must be positive,
        // or BufferedImage throws.
        val k = size / 1024.0
        g.scale(k, k) // work in a 1024 coordinate space

        // Tile: a rounded square whose corner radius is 22.5% of the edge.
        g.color = ink
        // The arc arguments are diameters, so 460.8 (45% of 1024) gives a 230.4 radius.
        g.fill(RoundRectangle2D.Float(0f, 0f, 1024f, 1024f, 460.8f, 460.8f))

        // The S, scaled to 0.86 and offset onto the tile.
        val sc = 0.86
        // With sc = 0.86, tx = 512 − 274.34 − 46 = 191.66 and ty = 512 − 301 + 34 = 245.
        val tx = 512.0 - 638 * sc / 2 - 46
        val ty = 512.0 - 350 * sc + 34
        val s = parse(S_PATH)
        // Translate, then scale: each path point is scaled first and then shifted by (tx, ty).
        val s2 = s.createTransformedShape(AffineTransform().apply { translate(tx, ty); scale(sc, sc) })
        g.color = Color.WHITE
        g.fill(s2)

        // The dot, rotated -10° about (790, 222), filled green with an ink ring.
        val old = g.transform
        g.rotate(Math.toRadians(-10.0), 790.0, 222.0)
        val dot = Ellipse2D.Float(672f, 110f, 236f, 224f)
        g.color = green
        g.fill(dot)
        g.color = ink
        // The stroke is centred on the outline, so half of its 40 units lie outside the ellipse.
        g.stroke = BasicStroke(40f)
        g.draw(dot)
        // Restores the transform so later drawing isn't rotated.
        g.transform = old

        g.dispose()
        return img
    }
}
