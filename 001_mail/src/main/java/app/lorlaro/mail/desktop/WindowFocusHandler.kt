package app.lorlaro.mail.desktop

import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.ui.Fmt
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/** Tracks window focus on the shared [DesktopPlatform]: on focus it refreshes the clock
 *  format, syncs all accounts once the repo is loaded, and locks the app when it was
 *  unfocused longer than the lock delay; on focus loss it records the time. */
internal class WindowFocusHandler(
    private val platform: DesktopPlatform,
    private val repoRef: Ref.ObjectRef<MailRepo>,
    private val scope: CoroutineScope,
    private val app: AppState,
) : WindowFocusListener {
    override fun windowGainedFocus(e: WindowEvent) {
        platform.windowActive = true
        Fmt.use24h = WinSystem.uses24h() // re-read the clock format on every focus
        // Focus arriving before the repo is set throws, as a lateinit read would.
        val repo = repoRef.element ?: throw UninitializedPropertyAccessException("lateinit property repo has not been initialized")
        // Sync runs only once loading is done and there is at least one account.
        if (repo.loaded && repo.accounts.isNotEmpty()) scope.launch {
            (repoRef.element ?: throw UninitializedPropertyAccessException("lateinit property repo has not been initialized")).syncAll()
        }
        // App lock after being unfocused longer than the lock delay (not on macOS)
        if (repo.settings.appLock && !Os.mac && lockedSince > 0L &&
            System.currentTimeMillis() - lockedSince > repo.settings.lockAfterSec * 1000L
        ) app.locked = true
        // Zero means no loss is recorded, so the next gain cannot lock. With lockAfterSec 60, more
        // than 60 000 ms unfocused locks.
        lockedSince = 0L
    }
    override fun windowLostFocus(e: WindowEvent) { platform.windowActive = false; lockedSince = System.currentTimeMillis() }
}
