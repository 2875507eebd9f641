package app.lorlaro.mail.ui.screens

import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.data.MailRepo

/** Block a sender and report how many of their messages were moved to Trash. */
internal suspend fun blockSender(repo: MailRepo, who: String, app: AppState) {
    val n = repo.block(who, null).toInt()
    // Exactly one moved message reads singular; zero or fewer just says Blocked.
    app.toast(if (n > 0) "Blocked. Moved $n message${if (n == 1) "" else "s"} to Trash" else "Blocked")
    // Only an open message view is left; other screens stay put.
    if (app.top is Screen.Message) app.pop()
}
