/*
 * Draws two brand graphics on a Compose Canvas: a wide wordmark and a square app mark. Each parses
 * fixed path data once, lazily, then scales its own design-unit space to the requested Dp size.
 * Over the letters it lays a tilted ellipse, drawn first as a fill and then as a stroke ring.
 * Paint order sets what covers what, so letters go first, then the dot's fill, then its ring.
 */
package app.lorlaro.mail.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp
import app.lorlaro.mail.ui.theme.Brand

// The Lorlaro wordmark: "Send" + sent dot + "ular". Geometry is one fixed
// traced path; ink and dot colors are passed in.
private val inkPath: Path by lazy {
    // Parsed on first access and then cached by the lazy delegate. Wordmark treats these
    // coordinates as a 700-unit-tall space.
    PathParser().parsePathString("M323 710Q248 710 189.5 693Q131 676 86.5 644Q42 612 7 569L123 438Q173 503 226 524.5Q279 546 329 546Q351 546 369 541.5Q387 537 396.5 526.5Q406 516 406 500Q406 486 398 476Q390 466 376 458.5Q362 451 345 445Q328 439 311 435.5Q294 432 278 428Q219 415 175 395Q131 375 101.5 347.5Q72 320 57.5 284Q43 248 43 203Q43 154 66 113Q89 72 127 42.5Q165 13 214.5 -2.5Q264 -18 318 -18Q392 -18 444 -3.5Q496 11 531.5 38Q567 65 593 101L475 215Q454 192 429.5 177Q405 162 379 154.5Q353 147 326 147Q301 147 282.5 152Q264 157 254 166.5Q244 176 244 192Q244 206 255 216.5Q266 227 283 234Q300 241 319.5 245.5Q339 250 355 253Q410 264 455.5 281.5Q501 299 535 325.5Q569 352 587 390Q605 428 605 479Q605 554 567.5 605.5Q530 657 466.5 683.5Q403 710 323 710Z M755 700V0H1264V163H945V537H1279V700Z M1448 700V0H1625L1965 466L1924 456Q1919 419 1915.5 389Q1912 359 1909.5 332Q1907 305 1905.5 278Q1904 251 1904 219Q1904 187 1904 147V0H2095V700H1916L1550 200L1619 217Q1624 258 1627.5 288Q1631 318 1633 342Q1635 366 1636.5 388Q1638 410 1638.5 435Q1639 460 1639 492V700Z M2295 700V0H2597Q2676 0 2741 26Q2806 52 2854 98.5Q2902 145 2928 209Q2954 273 2954 350Q2954 426 2928 490.5Q2902 555 2854 601.5Q2806 648 2741 674Q2676 700 2597 700ZM2493 574 2462 529H2592Q2629 529 2658.5 516Q2688 503 2709 479.5Q2730 456 2742 423Q2754 390 2754 350Q2754 310 2742 277Q2730 244 2708.5 220.5Q2687 197 2658 184Q2629 171 2592 171H2459L2493 128Z M3417 706Q3328 706 3258.5 670.5Q3189 635 3149.5 573Q3110 511 3110 431V0H3310V422Q3310 455 3324 480.5Q3338 506 3362.5 520.5Q3387 535 3417 535Q3450 535 3475 520.5Q3500 506 3515 480.5Q3530 455 3530 422V0H3724V431Q3724 511 3684.5 573Q3645 635 3576 670.5Q3507 706 3417 706Z M3923 700V0H4121V529H4426V700Z M4144 514 4305.9 108H4398.7L4559.3 514H4445.1L4375.5 325.5Q4369.7 309.8 4365 296.5Q4360.4 283.2 4356.3 270.4Q4352.3 257.6 4348.5 244.3Q4344.7 231 4341.8 215.3L4360.4 214.7Q4356.9 231.5 4353.1 244.9Q4349.4 258.2 4345.3 270.4Q4341.2 282.6 4336.3 295.9Q4331.4 309.3 4325.6 325.5L4256 514ZM4222.9 446.7 4257.1 365.5H4445.1L4477 446.7Z M4655.8 700V0H4978.8Q5049.8 0 5105.8 29Q5161.8 58 5193.3 108Q5224.8 158 5224.8 223Q5224.8 293 5193.3 347Q5161.8 401 5105.8 431.5Q5049.8 462 4978.8 462H4841.8V700ZM5030.8 700 4852.8 384 5055.8 359 5253.8 700ZM4841.8 320H4951.8Q4977.8 320 4995.3 309.5Q5012.8 299 5022.3 280.5Q5031.8 262 5031.8 237Q5031.8 213 5021.8 195.5Q5011.8 178 4992.3 168.5Q4972.8 159 4943.8 159H4841.8Z").toPath()
}

// The sent-dot ("o"): an ellipse tilted -10° at (940,232):
// green fill + 42-unit ring in [dotInk] (or [ink]).
@Composable
fun Wordmark(capHeight: Dp, ink: Color = Brand.ink, green: Color = Brand.green, dotInk: Color? = null) {
    // Width is a fixed 7.54 multiple of the height, so capHeight 20.dp gives a 150.8.dp canvas.
    val w = capHeight * (7540f / 1000f)
    Canvas(modifier = Modifier.size(w, capHeight)) {
        // Maps 700 design units onto the canvas height. Because width is 7.54 × height, the
        // horizontal span holds 700 × 7.54 = 5278 units.
        val s = size.height / 700f
        // Scaling about Offset.Zero keeps the design origin at the canvas top-left; the default
        // pivot is the center and would shift everything.
        scale(s, s, Offset.Zero) {
            // Drawn before the dot so the dot paints on top of the letters.
            drawPath(inkPath, ink)
            // Pivot is the oval's center, (940 + 124, 232 + 118) = (1064, 350), so the dot turns
            // in place instead of swinging around the origin.
            rotate(-10f, Offset(940f + 248f / 2f, 232f + 236f / 2f)) {
                drawOval(green, topLeft = Offset(940f, 232f), size = Size(248f, 236f))
                // A stroke is centered on the outline, so 21 of the 42 units fall outside the
                // 248×236 box and 21 cover the fill's edge.
                drawOval(dotInk ?: ink, topLeft = Offset(940f, 232f), size = Size(248f, 236f),
                    style = Stroke(width = 42f))
            }
        }
    }
}

// The app mark: a rounded square in [bg] with the "S" in [fg] and a tilted
// dot in [green], ringed in [ring] (or [bg]); the dot rotates around its own center.
@Composable
fun SndMark(
    size: Dp,
    bg: Color = Brand.ink,
    fg: Color = Color.White,
    green: Color = Brand.green,
    ring: Color? = null,
    radius: Float = 0.225f
) {
    // The mark is square, so one size sets both width and height.
    Canvas(modifier = Modifier.size(size)) {
        // Uses this.size because the size parameter shadows DrawScope.size. The factor maps 1024
        // design units onto the canvas width.
        val s = this.size.width / 1024f
        scale(s, s, Offset.Zero) {
            // Corner radius is a fraction of the side; the default 0.225 gives 230.4 units.
            drawRoundRect(bg, Offset.Zero, Size(1024f, 1024f), CornerRadius(1024f * radius))
            val k = 0.86f
            // With k = 0.86: 512 − 274.34 − 46 = 191.66, the left offset of the scaled S.
            val cxS = 512f - 638f * k / 2f - 46f
            // 512 − 301 + 34 = 245, the top offset of the scaled S.
            val cyS = 512f - 350f * k + 34f
            // Translate wraps scale, so the S's origin lands at (191.66, 245) and its coordinates
            // shrink by k from there.
            translate(cxS, cyS) { scale(k, k, Offset.Zero) { drawPath(sPath, fg) } }
            // Rotates about the oval center (672 + 118, 110 + 112) = (790, 222).
            rotate(-10f, Offset(672f + 236f / 2f, 110f + 224f / 2f)) {
                drawOval(green, topLeft = Offset(672f, 110f), size = Size(236f, 224f))
                // With no ring color, the ring takes the background color, so it matches the
                // square behind the dot.
                drawOval(ring ?: bg, topLeft = Offset(672f, 110f), size = Size(236f, 224f),
                    style = Stroke(width = 40f))
            }
        }
    }
}

/**
 * Holds the same data as the first subpath of inkPath, parsed separately so the S can be drawn
 * alone.
 */
private val sPath: Path by lazy {
    PathParser().parsePathString("M323 710Q248 710 189.5 693Q131 676 86.5 644Q42 612 7 569L123 438Q173 503 226 524.5Q279 546 329 546Q351 546 369 541.5Q387 537 396.5 526.5Q406 516 406 500Q406 486 398 476Q390 466 376 458.5Q362 451 345 445Q328 439 311 435.5Q294 432 278 428Q219 415 175 395Q131 375 101.5 347.5Q72 320 57.5 284Q43 248 43 203Q43 154 66 113Q89 72 127 42.5Q165 13 214.5 -2.5Q264 -18 318 -18Q392 -18 444 -3.5Q496 11 531.5 38Q567 65 593 101L475 215Q454 192 429.5 177Q405 162 379 154.5Q353 147 326 147Q301 147 282.5 152Q264 157 254 166.5Q244 176 244 192Q244 206 255 216.5Q266 227 283 234Q300 241 319.5 245.5Q339 250 355 253Q410 264 455.5 281.5Q501 299 535 325.5Q569 352 587 390Q605 428 605 479Q605 554 567.5 605.5Q530 657 466.5 683.5Q403 710 323 710Z").toPath()
}
