/*
 * Drawer row for one account folder, indented by its depth; a tap opens it through drawerGo and a
 * long press opens its folder menu sheet.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.Sheet
import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.Folder
import app.lorlaro.mail.data.FolderRole
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.data.OutState

@Composable
fun LazyItemScope.FolderItem(
    cur: Screen.Inbox?,
    account: Account,
    repo: MailRepo,
    folder: Folder,
    app: AppState,
) {
    // A current screen with no folder means the account inbox, so the path is taken from
    // repo.inboxPath before it is compared.
    val sel = cur?.accountId == account.id &&
        (cur?.folder ?: repo.inboxPath(account.id)) == folder.path
    DrawerRow(
        name = folder.name,
        icon = folder.icon,
        count = when (folder.role) {
            // Drafts count this account's outgoing items in Draft state; Inbox, Other and Archive
            // use unread; other roles show 0.
            FolderRole.Drafts -> repo.outgoing.count {
                it.accountId == account.id && it.state == OutState.Draft
            }
            FolderRole.Inbox, FolderRole.Other, FolderRole.Archive -> folder.unread
            else -> 0
        },
        selected = sel,
        nested = true,
        depth = folder.depth,
        onLong = { app.showSheet(Sheet.FolderMenu(title = folder.name, accountId = account.id, folder = folder.path)) },
        onClick = {
            app.drawerGo(if (folder.role == FolderRole.Inbox) Screen.Inbox(null, accountId = account.id) else Screen.Inbox(null, accountId = account.id, folder = folder.path))
        },
    )
}
