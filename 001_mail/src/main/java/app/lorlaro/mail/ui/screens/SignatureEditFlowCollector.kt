/*
 * Keeps a signature's stored text and HTML in step with a rich-text editor by collecting a flow of
 * AnnotatedString values. Each emitted value is ignored; it only triggers a fresh RichHtml.save of
 * sigRich, whose result replaces text and html.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.AnnotatedString
import app.lorlaro.mail.data.RichHtml
import app.lorlaro.mail.data.SigLayout
import app.lorlaro.mail.data.Signature
import com.mohamedrejeb.richeditor.model.RichTextState
import kotlinx.coroutines.flow.FlowCollector

@Suppress("FunctionName", "UNUSED_PARAMETER", "PackageDirectoryMismatch")
internal class SignatureEditFlowCollector(
    private val sigRich: RichTextState,
    private val sDelegate: MutableState<Signature>
) : FlowCollector<AnnotatedString> {
    override suspend fun emit(it: AnnotatedString) {
        // Only free-layout signatures are rewritten; other layouts keep their text and html.
        if (sDelegate.value.layout != SigLayout.Free) return
        val (text, html) = RichHtml.save(sigRich)
        sDelegate.value = sDelegate.value.copy(
                text = text,
                html = html
            )
    }
}
