package app.lorlaro.mail.desktop

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.window.FrameWindowScope

import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.ui.BackDispatcher

import java.awt.AWTEvent
import java.awt.KeyboardFocusManager
import java.awt.Toolkit
import java.awt.event.MouseEvent

import javax.swing.SwingUtilities

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

/**
 * The mouse's back side button as AWT numbers it: 4 on Windows and macOS; 6 under X11, whose
 * buttons 4 to 7 are the two wheels, of which AWT numbers two as buttons.
 */
private val backButton = if (Os.windows || Os.mac) 4 else 6

/**
 * What this does:
 * Wires the desktop window's non-composition side effects: the mouse back side button
 * (routed to whichever window is active so it drives the active window's history, not just the
 * main one) and the window-focus listener.
 *
 * Arguments:
 *  - [app]: the main window's AppState; fallback for back when no compose window is active.
 *  - [windowScope]: FrameWindowScope giving access to the underlying AWT frame.
 *  - [scope]: CoroutineScope the wiring and focus handler launch their async work on.
 *  - [platform]: DesktopPlatform handed to the window-focus listener.
 *  - [repoRef]: Ref.ObjectRef to the MailRepo held by reference so `main()` can assign it
 *    after these handlers are installed.
 *  - [composeWins]: SnapshotStateList of open compose windows, used to find which AppState owns the
 *    currently-active window for back routing.
 */
fun installBackButtonListener(
    app: AppState,
    windowScope: FrameWindowScope,
    scope: CoroutineScope,
    platform: DesktopPlatform,
    repoRef: Ref.ObjectRef<MailRepo>,
    composeWins: SnapshotStateList<ComposeWin>,
) {
        wire(app, windowScope.window, scope)
        // React when the window regains focus.
        windowScope.window.addWindowFocusListener(
            WindowFocusHandler(platform, repoRef, scope, app)
        )
        // Mouse back side button, routed to whichever window is active, so e.g. a compose
        // window's own history steps back, not the main window's. Listens on Toolkit so the
        // event is seen regardless of which component receives it.
        Toolkit.getDefaultToolkit().addAWTEventListener(
            {
                // The Toolkit listener receives every event in the mask; anything that is not a
                // MouseEvent is ignored.
                val me = it as? MouseEvent ?: return@addAWTEventListener
                // Acts on release only, so one side-button click dispatches back once even though
                // press, release and click all arrive under the mouse event mask.
                if (me.id == MouseEvent.MOUSE_RELEASED && me.button == backButton) {
                    // Deferred, so the active window is read and back dispatched only after the
                    // current mouse event has finished processing.
                    SwingUtilities.invokeLater {
                        val active = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
                        // If no compose window owns the active window, back goes to the main
                        // window. This covers the main window itself and the case where no window
                        // is active.
                        BackDispatcher.back(composeWins.firstOrNull { it.frame == active }?.app ?: app)
                    }
                }
            },
            AWTEvent.MOUSE_EVENT_MASK,
        )
}
