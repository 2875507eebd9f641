/*
 * Returns a suspend block that prints a message under its subject.
 */
package app.lorlaro.mail.ui.screens

import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.data.Message

import kotlinx.coroutines.CoroutineScope

/**
 * Prefers the cached body, else fetches it; a failed fetch passes null.
 */
internal fun printAction(repo: MailRepo, id: String, m: Message, app: AppState): suspend CoroutineScope.() -> Unit = {
    val body = repo.cachedBody(id) ?: repo.body(m).getOrNull()
    app.printHtml(m.subject, printable(m, body))
}
