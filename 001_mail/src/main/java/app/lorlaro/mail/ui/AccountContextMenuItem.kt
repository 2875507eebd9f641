/*
 * Wraps one account's inbox row in a right-click context menu. The menu items come from
 * folderMenu, labelled with the account's short name plus " inbox" and aimed at the repository's
 * inbox path for that account.
 */
package app.lorlaro.mail.ui

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.MailRepo

class AccountContextMenuItem(
    private val app: AppState,
    private val account: Account,
    private val repo: MailRepo,
    private val cur: Screen.Inbox,
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(item: LazyItemScope) {
        ContextMenuArea({
            folderMenu(app, account.short + " inbox", account.id, repo.inboxPath(account.id))
        }) {
            // A new row is built and invoked at once, so it draws inside the context menu area.
            AccountInboxRow(cur, account, app)()
        }
    }
}
