package app.lorlaro.mail.desktop

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.ui.BackDispatcher

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Desktop keyboard shortcuts handled at the main window root. */
internal class MainKeyHandler(
    private val app: AppState, private val repoProvider: () -> MailRepo, private val scope: CoroutineScope,
) : (KeyEvent) -> Boolean {
    /**
     * Returns true only when the event was consumed; anything else passes on.
     */
    override fun invoke(e: KeyEvent): Boolean {
        // Key-up is ignored so each press acts once.
        if (e.type != KeyEventType.KeyDown) return false
        return when {
            // Esc = back.
            e.key == Key.Escape -> BackDispatcher.back(app)

            // Ctrl+N — new message (when an account exists)
            !Os.mac && e.isMod && e.key == Key.N -> {
                val repo = repoProvider()
                // Won't stack a second compose screen; returning false lets the event continue.
                if (repo.accounts.isNotEmpty() && app.top !is Screen.Compose) {
                    app.push(Screen.Compose()); true
                } else false
            }
            // F5 — check for mail now
            !Os.mac && e.key == Key.F5 -> { scope.launch { repoProvider().syncAll() }; true }
            else -> false
        }
    }
}
