/*
 * Draws one folder as a sidebar row, indented by its depth and showing its count and selection
 * state; clicking it opens the folder as the root screen.
 */
package app.lorlaro.mail.ui

import androidx.compose.runtime.Composable

import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.Folder
import app.lorlaro.mail.data.FolderRole

class FolderRow(
    private val folder: Folder,
    private val count: Int,
    private val on: Boolean,
    private val app: AppState,
    private val account: Account,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Inbox-role folders open with no folder path, which is the same screen AccountInboxRow
        // opens; any other folder passes its path.
        SideRow(folder.name, folder.icon, count, on, folder.depth) { app.root(if (folder.role == FolderRole.Inbox) Screen.Inbox(null, account.id) else Screen.Inbox(null, account.id, folder.path)) }
    }
}
