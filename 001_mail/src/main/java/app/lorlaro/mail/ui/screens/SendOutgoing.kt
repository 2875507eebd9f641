package app.lorlaro.mail.ui.screens

import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.data.Outgoing

// Send a queued message now and report the outcome.
// A failure shows its message, or "Send failed" if it has none; only success shows "Sent".
suspend fun sendOutgoing(repo: MailRepo, o: Outgoing, app: AppState) {
  val result = repo.sendNow(o.id)
  // Uses generic text when the failure carries no message.
  result.onFailure { app.err(it.message ?: "Send failed") }
  if (result.isSuccess) app.toast("Sent")
}
