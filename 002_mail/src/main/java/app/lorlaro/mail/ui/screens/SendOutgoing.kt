package app.lorlaro.mail.ui.screens

import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.data.Outgoing

internal suspend fun sendOutgoing(repo: MailRepo, o: Outgoing, app: AppState) {
    val r = repo.sendNow(o.id)
    // A failure shows its message, or "Send failed" if it has none; only success shows "Sent".
    r.exceptionOrNull()?.let { app.err(it.message ?: "Send failed") }
    if (r.isSuccess) app.toast("Sent")
}
