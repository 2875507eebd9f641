package app.lorlaro.mail.ui.screens

import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.data.Message

/**
 * Share a message as a .eml file: export it, then hand the file to the share flow; any
 * export failure is reported.
 */
internal suspend fun shareEml(repo: MailRepo, message: Message, app: AppState) {
    // message/rfc822 is the standard MIME type for .eml files, so receivers treat it as mail.
    repo.exportEml(message)
        .onSuccess { app.shareFile(it, "message/rfc822") }
        .onFailure { app.err(it.message ?: "Couldn't export") }
}
