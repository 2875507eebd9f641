package app.lorlaro.mail.ui.screens

import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.data.Message

/**
 * Save a message as a .eml file: export it, then hand the file to the save-file flow; any
 * export failure is reported.
 */
internal suspend fun saveEml(repo: MailRepo, message: Message, app: AppState) {
    // Shows the failure's own message when it has one, else a generic export message.
    repo.exportEml(message)
        .onSuccess { app.saveFileAs(it, "message/rfc822") }
        .onFailure { app.err(it.message ?: "Couldn't export") }
}
