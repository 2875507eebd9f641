package app.lorlaro.mail.ui.screens

import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.Account
import kotlinx.coroutines.delay

/**
 * Waits briefly after sign-in, then offers to restore the mailbox of the account.
 */
internal suspend fun restoreMailboxAfterSignIn(app: AppState, acc: Account) {
    // The 600 ms pause is cancellable, so if the caller's coroutine is cancelled first, no restore
    // offer appears.
    delay(600)
    offerMailboxRestore(app, acc)
}
