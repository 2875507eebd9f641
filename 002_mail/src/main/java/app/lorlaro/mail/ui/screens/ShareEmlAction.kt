/*
 * Returns a suspend block that exports a message as RFC 822 and shares it.
 */
package app.lorlaro.mail.ui.screens

import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.data.Message

import kotlinx.coroutines.CoroutineScope

/**
 * On failure, shows the error text or a fallback when it is null.
 */
internal fun shareEmlAction(repo: MailRepo, m: Message, app: AppState): suspend CoroutineScope.() -> Unit = {
    repo.exportEml(m)
        .onSuccess { app.shareFile(it, "message/rfc822") }
        .onFailure { app.err(it.message ?: "Couldn't export") }
}
