package app.lorlaro.mail.desktop

import androidx.compose.ui.platform.UriHandler

import app.lorlaro.mail.AppState

// Routes mailto: links to compose and everything else to the app's URL opener.
class MailtoUriHandler(private val app: AppState) : UriHandler {
    override fun openUri(uri: String) {
        // The scheme check ignores case, so "MAILTO:" links also open compose.
        if (uri.startsWith("mailto:", ignoreCase = true)) app.openMailto(uri) else app.openUrl(uri)
    }
}
