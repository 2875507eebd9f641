/*
 * Lays an HTML mail body out off the main thread into a page with a bitmap, and paints that bitmap
 * on a Canvas with a selection highlight over it. The Box reports its width into widthPx. A
 * LaunchedEffect keyed on that width and on every render option builds a new page, resets the
 * selection and sets page or failed. The pointer handler and the key handler share two carets,
 * selA and selB. The Canvas reads both carets in its draw block, so any change to either repaints
 * the highlight.
 */
package app.lorlaro.mail.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import app.lorlaro.mail.desktop.HtmlRender
import app.lorlaro.mail.mail.htmlToText
import app.lorlaro.mail.ui.theme.Snd
import app.lorlaro.mail.ui.theme.Type
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * An HTML mail body, laid out and painted by [HtmlRender] at the width this element gets
 * (again when that width changes): remote images only when [allowRemote], the mail's own
 * colours cleared for the theme's when [dark], text at 15 px times [textScale]. A drag selects
 * text, Ctrl/Cmd+C copies it, Ctrl/Cmd+A selects all and Esc clears; a click on a link hands its
 * address to [onLink]. Should the render fail, the body's text is shown instead.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun HtmlBody(
    html: String,
    allowRemote: Boolean,
    dark: Boolean,
    onLink: (String) -> Unit,
    modifier: Modifier = Modifier,
    textScale: Float = 1f,
) {
    val colors = Snd.c
    val scale = LocalDensity.current.density
    // Not keyed on html, so the measured width outlives a change of mail and the next body can
    // render at once.
    val widthPx = remember { mutableStateOf(0) }
    // Keyed on html, so a new mail drops the old page, the failure flag and the selection
    // together.
    var page by remember(html) { mutableStateOf<HtmlRender.Page?>(null) }
    var failed by remember(html) { mutableStateOf(false) }
    val selA = remember(html) { mutableStateOf<HtmlRender.Caret?>(null) }
    val selB = remember(html) { mutableStateOf<HtmlRender.Caret?>(null) }
    LaunchedEffect(html, allowRemote, dark, textScale, colors, widthPx.value, scale) {
        // Before the first measurement the width is 0, and nothing can be laid out.
        if (widthPx.value <= 0) return@LaunchedEffect
        // While a window is being resized, only the width it settles on is laid out again.
        if (page != null) delay(150)
        // Layout and painting run on Dispatchers.Default so a long mail does not stall the UI; a
        // null result means the render failed.
        val p = withContext(Dispatchers.Default) {
            RenderHtmlPage(html, scale, allowRemote, dark, textScale, colors, widthPx)(this)
        }
        // The old carets were taken from the previous page, so they are dropped before the new one
        // is shown.
        selA.value = null; selB.value = null
        failed = p == null
        page = p
    }
    val clipboard = LocalClipboardManager.current
    val focus = remember { FocusRequester() }
    var overLink by remember { mutableStateOf(false) }
    Box(modifier.fillMaxWidth().onSizeChanged { widthPx.value = it.width }) {
        val p = page
        // With no page yet and no failure the Box stays empty but still fills the width, so
        // onSizeChanged keeps reporting it.
        if (p == null) {
            if (failed) SelectionContainer { Text(htmlToText(html), style = Type.body()) }
            return@Box
        }
        // Rebuilt for each new page or clipboard, and sharing the same caret states the pointer
        // handler writes.
        val keys = remember(p, clipboard) { HtmlBodyKeys(p, selA, selB, clipboard) }
        val tint = colors.accent.copy(alpha = 0.3f)
        Canvas(
            Modifier.fillMaxWidth().height(with(LocalDensity.current) { p.bitmap.height.toDp() })
                .testTag("htmlBody")
                .focusRequester(focus).onKeyEvent(keys).focusable()
                .pointerHoverIcon(if (overLink) PointerIcon.Hand else PointerIcon.Text)
                .onPointerEvent(PointerEventType.Move) { e ->
                    val at = e.changes.first().position
                    // Pointer positions are in device px and the page works in layout px. At
                    // density 2, a pointer at x 300 asks the page about x 150.
                    overLink = p.linkAt(at.x / scale, at.y / scale) != null
                }
                .pointerInput(p) {
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        // Taking focus on press is what routes the copy, select-all and Esc keys
                        // to onKeyEvent.
                        focus.requestFocus()
                        val start = p.caretAt(down.position.x / scale, down.position.y / scale)
                        val link = p.linkAt(down.position.x / scale, down.position.y / scale)
                        var moved = false
                        // Any new press clears the old selection, so a plain click deselects.
                        selA.value = null; selB.value = null
                        drag(down.id) { ch ->
                            if (!moved && (ch.position - down.position).getDistance() > viewConfiguration.touchSlop) {
                                moved = true
                                selA.value = start
                            }
                            if (moved) {
                                selB.value = p.caretAt(ch.position.x / scale, ch.position.y / scale)
                                // Consumed only once selecting, so a press that never moves is
                                // left for the link check below.
                                ch.consume()
                            }
                        }
                        // A drag that starts on a link selects text instead of following it.
                        if (!moved && link != null) onLink(link)
                    }
                },
        ) {
            drawImage(p.bitmap)
            val a = selA.value
            val b = selB.value
            // Highlight boxes come in layout px; the bitmap is drawn at device px.
            if (a != null && b != null) p.highlight(a, b).forEach { r ->
                drawRect(tint, Offset(r.x * scale, r.y * scale), Size(r.width * scale, r.height * scale))
            }
        }
    }
}
