/*
 * Renders a rich text editor and paints a wavy underline beneath each proofing issue's character
 * range. The editor's onTextLayout callback stores every new layout in layoutState, and the draw
 * lambda reads that state on each draw. So squiggles are placed from the most recent layout rather
 * than being recomputed in composition. When on is true, a tap on the field calls show on pf. A
 * half-transparent placeholder appears while the editor holds no text.
 */
package app.lorlaro.mail.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import app.lorlaro.mail.data.Proofing
import app.lorlaro.mail.ui.theme.SndColors
import com.mohamedrejeb.richeditor.model.RichTextState
import com.mohamedrejeb.richeditor.ui.BasicRichTextEditor

/**
 * The rich text field body: the rich editor with a squiggle drawn under each proofing issue.
 * The squiggle is painted from the live text layout, so it follows the text's real lines.
 */
@Composable
internal fun RichFieldContent(
    mod: Modifier,
    on: Boolean,
    pf: ProofState,
    issues: List<Proofing.Issue>,
    squiggle: Map<Proofing.Kind, Color>,
    c: SndColors,
    ts: TextStyle,
    state: RichTextState,
    layoutState: MutableState<TextLayoutResult?>,
    placeholder: String,
) {
    // Draw-phase lambda, remembered per issues/colors.
    val drawWithIssues = remember(issues, squiggle, c) {
        { scope: ContentDrawScope ->
            with(scope) {
                // The text is drawn first so the squiggles paint on top of it.
                drawContent()
                // The value stays null until the first layout is reported, and nothing is
                // underlined until then.
                val lay = layoutState.value
                if (lay != null) {
                    val n = lay.layoutInput.text.length
                    for (iss in issues) {
                        // Issues that run past the laid-out text, or that have an empty or
                        // reversed range, are skipped rather than mapped onto offsets that may not
                        // exist.
                        if (iss.end > n || iss.start >= iss.end) continue
                        val col = squiggle[iss.kind] ?: c.danger
                        val l0 = lay.getLineForOffset(iss.start)
                        // The end offset is exclusive, so the last underlined character sits at
                        // end - 1. An issue that ends exactly at a wrap is therefore not carried
                        // onto the next line.
                        val l1 = lay.getLineForOffset(iss.end - 1)
                        for (ln in l0..l1) {
                            // A wrapped issue is split per line: the first line starts at the
                            // issue's start and later lines at the line's left edge. Likewise, the
                            // last line ends at the issue's end and earlier lines at the line's
                            // right edge.
                            val x0 = if (ln == l0) lay.getHorizontalPosition(iss.start, true) else lay.getLineLeft(ln)
                            val x1 = if (ln == l1) lay.getHorizontalPosition(iss.end, true) else lay.getLineRight(ln)
                            // Segments less than one pixel wide are skipped.
                            if (x1 - x0 < 1f) continue
                            val y = lay.getLineBaseline(ln).toFloat() + 3.dp.toPx()
                            val amp = 1.4.dp.toPx()
                            val step = 2.5.dp.toPx()
                            val path = Path().apply {
                                moveTo(x0, y); var x = x0; var up = true
                                while (x < x1) {
                                    val nx = (x + step).coerceAtMost(x1)
                                    // Each step is a quadratic curve whose control point
                                    // alternates between above and below y. For example, at 2px
                                    // per dp the step is 5px, so a 12px segment gets curves ending
                                    // at 5, 10 and 12.
                                    quadraticTo((x + nx) / 2, if (up) y - amp else y + amp, nx, y)
                                    x = nx; up = !up
                                }
                            }
                            scope.drawPath(path, col, style = Stroke(width = 1.2.dp.toPx()))
                        }
                    }
                }
            }
        }
    }
    BasicRichTextEditor(
        state = state,
        modifier = mod
            .pointerInput(on) { if (on) detectTapGestures { pf.show() } }
            .drawWithContent(drawWithIssues),
        textStyle = ts.copy(color = c.tx),
        cursorBrush = SolidColor(c.accent),
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Sentences,
            autoCorrect = true,
        ),
        onTextLayout = remember { { r: TextLayoutResult -> layoutState.value = r } },
        decorationBox = { innerTextField ->
            Box {
                // Placeholder while the editor is empty.
                if (state.annotatedString.text.isEmpty()) {
                    // The placeholder is placed before innerTextField in the Box, so the cursor
                    // and text draw above it.
                    BasicText(placeholder, style = ts.copy(color = c.tx.copy(alpha = 0.5f)))
                }
                innerTextField()
            }
        },
    )
}
