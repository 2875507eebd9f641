package app.lorlaro.mail.ui

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ClipboardManager
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable

/** The HTML flavour of what [cm] holds, or null when it offers none. */
@OptIn(ExperimentalComposeUiApi::class)
fun clipboardHtml(cm: ClipboardManager): String? {
    val t = cm.getClip()?.nativeClipEntry as? Transferable ?: return null
    if (!t.isDataFlavorSupported(DataFlavor.fragmentHtmlFlavor)) return null
    return t.getTransferData(DataFlavor.fragmentHtmlFlavor) as? String
}
