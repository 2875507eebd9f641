/*
 * Returns a suspend block that blocks a sender, toasts the result and pops an open message screen.
 */
package app.lorlaro.mail.ui.screens

import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.data.MailRepo

import kotlinx.coroutines.CoroutineScope

/**
 * A count of 1 reads "message", 3 reads "messages", and 0 shows only "Blocked".
 */
internal fun blockSenderAction(repo: MailRepo, who: String, app: AppState): suspend CoroutineScope.() -> Unit = {
    val n = repo.block(who, null)
    app.toast(if (n > 0) "Blocked. Moved $n message${if (n == 1) "" else "s"} to Trash" else "Blocked")
    if (app.top is Screen.Message) app.pop()
}
