/*
 * Draws one account's "Inbox" sidebar row; clicking it makes that account's inbox the root screen.
 */
package app.lorlaro.mail.ui

import androidx.compose.runtime.Composable

import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.data.Account

class AccountInboxRow(
    private val cur: Screen.Inbox,
    private val account: Account,
    private val app: AppState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Lit only when the current screen is this account with no folder chosen.
        val isOn = cur.accountId == account.id && cur.folder == null
        SideRow("Inbox", "inbox", 0, isOn) { app.root(Screen.Inbox(null, account.id)) }
    }
}
