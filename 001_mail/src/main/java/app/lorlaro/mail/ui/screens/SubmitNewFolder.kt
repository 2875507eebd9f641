package app.lorlaro.mail.ui.screens

import androidx.compose.runtime.MutableState

import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.Sheet

/**
 * Submit the New Folder sheet: create the folder, then close the sheet and, when there are
 * messages queued to move, relocate them there (with Undo) straight away — otherwise just
 * confirm the folder was created.
 */
internal suspend fun submitNewFolder(
    app: AppState,
    sheet: Sheet.NewFolder,
    name: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val accountId = sheet.accountId
    val trimmed = name.value.trim()
    app.repo.createFolder(accountId, trimmed)
        .onSuccess { path ->
            app.closeSheet()
            if (sheet.moveIds.isNotEmpty()) {
                // Move the messages into the folder and offer Undo.
                val undo = app.repo.moveWithUndo(sheet.moveIds, null, path) { app.err(it) }
                app.toast("Moved to ${name.value.trim()}", undo)
                if (app.top is Screen.Message) app.pop()
            } else {
                app.toast("Folder created")
            }
        }
        .onFailure { app.err(it.message ?: "Couldn't create the folder") }
    // Reached after either Result outcome, so busy clears even when creation fails.
    busy.value = false
}
