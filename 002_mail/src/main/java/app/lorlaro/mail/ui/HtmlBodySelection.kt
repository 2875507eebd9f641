package app.lorlaro.mail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import app.lorlaro.mail.desktop.HtmlRender

/** The text between the two selection ends of a rendered body, or null when nothing is selected. */
internal fun selected(
    page: HtmlRender.Page?,
    selA: MutableState<HtmlRender.Caret?>,
    selB: MutableState<HtmlRender.Caret?>,
): String? {
    val a = selA.value ?: return null
    val b = selB.value ?: return null
    return page?.textBetween(a, b)?.ifEmpty { null }
}

/** Puts [text] on the clipboard; null copies nothing. */
internal fun copy(clipboard: ClipboardManager, text: String?) {
    if (text != null) clipboard.setText(AnnotatedString(text))
}

/** Selects the whole body, from its first character to [HtmlRender.Page.end]. */
internal fun selectAll(page: HtmlRender.Page, selA: MutableState<HtmlRender.Caret?>, selB: MutableState<HtmlRender.Caret?>) {
    selA.value = HtmlRender.Caret(0, 0)
    selB.value = page.end
}
