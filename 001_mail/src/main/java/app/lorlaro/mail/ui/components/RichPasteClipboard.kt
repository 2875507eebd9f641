package app.lorlaro.mail.ui.components

import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import app.lorlaro.mail.data.RichHtml
import app.lorlaro.mail.ui.clipboardHtml

import com.mohamedrejeb.richeditor.model.RichTextState

/**
 * Wraps the clipboard so that HTML offered alongside the plain text is
 * captured on paste and its styling applied to the pasted range once the
 * text change has arrived. Every other operation passes through to [base].
 */
class RichPasteClipboard(
    private val state: RichTextState,
    private val base: ClipboardManager,
) : ClipboardManager {
    class Pending(
        val html: String,
        val start: Int,
        val end: Int,
        /** The text this capture was taken against. */
        val baseText: String,
    )

    var pending: Pending? = null

    override fun getText(): AnnotatedString? {
        val t = base.getText()
        // Cleared on every read so a capture from an earlier paste never outlives it.
        pending = null
        // HTML is read only when plain text exists; any failure reading it leaves no capture.
        val html = if (t != null) runCatching { clipboardHtml(base) }.getOrNull() else null
        if (!html.isNullOrBlank()) {
            pending = Pending(html, state.selection.min, state.selection.max, state.annotatedString.text)
        }
        return t
    }

    override fun setText(annotatedString: AnnotatedString) {
        base.setText(annotatedString)
    }

    override fun hasText(): Boolean = base.hasText()

    override fun getClip(): ClipEntry? = base.getClip()

    override fun setClip(clipEntry: ClipEntry?) {
        base.setClip(clipEntry)
    }

    /** Apply the captured HTML over the pasted range. Always consumes. */
    fun afterChange(): Boolean {
        val p = pending ?: return false
        // Cleared before any check, so a capture is applied at most once.
        pending = null
        // Text unchanged since the capture: nothing was pasted.
        if (state.annotatedString.text == p.baseText) return false
        val styled = runCatching { RichHtml.prepare(p.html) }.getOrNull() ?: return false
        // The pasted text must sit between the unchanged head and tail of the
        // captured text; otherwise skip rather than style a guessed range.
        val rt = state.annotatedString.text
        // Keeps both substring calls in range.
        if (p.start < 0 || p.end > p.baseText.length) return false
        val head = p.baseText.substring(0, p.start)
        val tail = p.baseText.substring(p.end)
        // Example: captured "abXYcd" with selection 2..4 gives head "ab" and tail "cd"; after the
        // paste the text is "ab123cd" (length 7), so eatEnd = 7 - 2 = 5 and the pasted range is
        // 2..5.
        val eatEnd = rt.length - tail.length
        if (eatEnd < p.start || !rt.startsWith(head) || !rt.endsWith(tail)) return false
        return runCatching { RichHtml.applyStyles(state, p.start, eatEnd, styled) }
            .getOrDefault(false)
    }
}
