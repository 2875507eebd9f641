package app.lorlaro.mail.desktop

import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.lorlaro.mail.Screen
import app.lorlaro.mail.data.OutState
import java.io.File
import kotlinx.coroutines.flow.first

/**
 * Keeps the compose windows in step with `windows.txt` in the data folder: once the repo has
 * loaded, the drafts that were open in their own window at the last quit (and are still drafts)
 * open in windows again; from then on the file follows the open windows. Runs until cancelled.
 */
internal suspend fun SnapshotStateList<ComposeWin>.syncFromStore(file: File = File(dataDir(), "windows.txt")) {
    val app = mainApp ?: return
    snapshotFlow { app.repo.loaded }.first { it }
    val stored = runCatching { file.readLines() }.getOrDefault(emptyList())
    stored.filter { id -> app.repo.outgoing.any { it.id == id && it.state == OutState.Draft } && none { it.first.draftId == id } }
        .forEach { app.popOut?.invoke(Screen.Compose(draftId = it)) }
    snapshotFlow { mapNotNull { it.first.draftId } }.collect { ids -> runCatching { file.writeText(ids.joinToString("\n")) } }
}
