/*
 * Returns a suspend block that creates a folder under the trimmed name and, when messages are
 * pending, moves them into it with undo.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.runtime.MutableState

import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.Sheet

import kotlinx.coroutines.CoroutineScope

internal fun createFolderAction(app: AppState, s: Sheet.NewFolder, name: MutableState<String>, busy: MutableState<Boolean>): suspend CoroutineScope.() -> Unit = {
    app.repo.createFolder(s.accountId, name.value.trim())
        .onSuccess {
            // The sheet closes only on success, so a failed create leaves it open.
            app.closeSheet()
            if (s.moveIds.isNotEmpty()) {
                // The move targets the created folder's result and sends move errors to app.err.
                val undo = app.repo.moveWithUndo(s.moveIds, null, it, onError = { e -> app.err(e) })
                app.toast("Moved to ${name.value.trim()}", undo); if (app.top is Screen.Message) app.pop()
            } else app.toast("Folder created")
        }
        .onFailure { app.err(it.message ?: "Couldn't create the folder") }
    busy.value = false
}
