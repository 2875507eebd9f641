package app.lorlaro.mail.ui.screens

import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.data.Message

/**
 * Print a message: use the cached body if we have it, otherwise fetch it; then pass the
 * printable HTML to `printHtml`.
 */
internal suspend fun printMessage(repo: MailRepo, id: String, message: Message, app: AppState) {
    // If the fetch fails too, body is null and printing still goes ahead without it.
    val body = repo.cachedBody(id) ?: repo.body(message).getOrNull()
    app.printHtml(message.subject, printable(message, body))
}
