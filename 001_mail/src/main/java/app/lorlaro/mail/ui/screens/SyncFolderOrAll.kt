package app.lorlaro.mail.ui.screens

import app.lorlaro.mail.AppState
import app.lorlaro.mail.Sheet
import app.lorlaro.mail.data.MailRepo

/**
 * Pull mail for the folder the menu was opened from, or every folder when the menu has none;
 * a folder sync error is reported to the user.
 */
internal suspend fun syncFolderOrAll(sheet: Sheet.FolderMenu, repo: MailRepo, accountId: String, app: AppState) {
    val folder = sheet.folder
    // Only a single-folder sync yields an error to report; syncAll's result is discarded, so err
    // stays null.
    val err = if (folder != null) repo.syncFolder(accountId, folder) else { repo.syncAll(accountId); null }
    if (err != null) app.err(err)
}
