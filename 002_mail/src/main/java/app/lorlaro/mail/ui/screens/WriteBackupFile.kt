/*
 * Saves backup text as a JSON file in a subfolder of the app's cache directory, named after the
 * current day.
 */
package app.lorlaro.mail.ui.screens

import app.lorlaro.mail.AppState

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope

// Writes the backup to a dated file in the cache's export folder.
internal class WriteBackupFile(
    private val app: AppState,
    private val text: String,
) : suspend (CoroutineScope) -> File {
    override suspend fun invoke(scope: CoroutineScope): File {
        // When the folder already exists, mkdirs returns false and that result is ignored, so the
        // existing folder is reused.
        val dir = File(app.cacheDir(), "export").apply { mkdirs() }
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // Exports made on the same day share one file name, so writeText replaces the earlier
        // file.
        return File(dir, "Lorlaro backup $date.json").also { it.writeText(text) }
    }
}
