package app.lorlaro.mail.ui

import androidx.compose.foundation.ContextMenuItem
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Sheet

/** Right-click menu of one account folder in the sidebar: sync that folder now, or make a new folder. */
internal fun folderMenu(app: AppState, label: String, accountId: String, path: String): List<ContextMenuItem> = listOf(
    ContextMenuItem("Sync $label") { app.launch { syncFolderAndReport(app.repo, accountId, path, app) } },
    ContextMenuItem("New folder") { app.showSheet(Sheet.NewFolder(accountId)) },
)

/** Right-click menu of a smart box in the sidebar: sync every account. */
internal fun boxMenu(app: AppState, label: String, box: String, count: Int): List<ContextMenuItem> =
    listOf(ContextMenuItem("Sync all accounts") { app.launch { app.repo.syncAll(null) } })
