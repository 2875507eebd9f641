package app.lorlaro.mail.ui.screens

import app.lorlaro.mail.AppState

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The sealed backup export.
//
// Writes the backup text to a dated `.json` file in the cache's export
// folder and returns that file.
suspend fun exportBackupFile(app: AppState, text: String): File = withContext(Dispatchers.IO) {
    // An existing folder is fine, since the result of mkdirs is not checked.
    val dir = File(app.cacheDir(), "export").apply { mkdirs() }
    // The name holds only the day, so a second export that day overwrites the first. Locale.US
    // keeps the digits ASCII.
    val file = File(dir, "Lorlaro backup ${SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())}.json")
    file.writeText(text)
    file
}
