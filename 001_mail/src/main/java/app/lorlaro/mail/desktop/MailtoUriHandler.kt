package app.lorlaro.mail.desktop

import androidx.compose.ui.platform.UriHandler
import app.lorlaro.mail.AppState

/** Opens mailto links in-app through [main] and hands every other link to [w]'s URL opener. */
// Routes mailto: links to compose and everything else to the app's URL opener.
class MailtoUriHandler(private val main: AppState, private val w: AppState = main) : UriHandler {
    /**
     * The prefix check ignores case, so "MAILTO:" links also open in-app.
     */
    // The scheme check ignores case, so "MAILTO:" links also open compose.
    override fun openUri(uri: String) =
        if (uri.startsWith("mailto:", ignoreCase = true)) main.openMailto(uri) else w.openUrl(uri)
}
