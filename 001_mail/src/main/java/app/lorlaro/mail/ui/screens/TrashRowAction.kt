/*
 * Moves one message to trash by id and reports any failure to app.err.
 */
package app.lorlaro.mail.ui.screens

import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailRepo

internal suspend fun trashRowAction(
    repo: MailRepo,
    id: String,
    app: AppState,
) {
    // Success needs no further step here; a failure with no message shows fixed fallback text.
    repo.trashNow(id).onFailure { app.err(it.message ?: "Couldn't delete") }
}
