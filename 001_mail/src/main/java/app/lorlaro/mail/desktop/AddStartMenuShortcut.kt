package app.lorlaro.mail.desktop

import app.lorlaro.mail.AppState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun addStartMenuShortcut(app: AppState) {
    // Runs on IO; any thrown error becomes an error message rather than escaping the caller.
    withContext(Dispatchers.IO) { runCatching { StartShortcut.add() } }
        .onSuccess { app.toast("Lorlaro shortcut is in your Start menu") }
        .onFailure { app.err(it.message ?: "Couldn't create the Start menu shortcut") }
}
