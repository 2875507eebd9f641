/*
 * Blocks the caller while the OS verifies the user, then clears state.locked on the EDT only on
 * success.
 */
package app.lorlaro.mail.desktop

import app.lorlaro.mail.AppState
import javax.swing.SwingUtilities

/** Lock gate: verify the user on the caller's thread, then clear the lock on the EDT if verification succeeded. */
internal fun unlockLorlaro(state: AppState) {
    val ok = WinSystem.verifyUser("Unlock Lorlaro")
    SwingUtilities.invokeLater { if (ok) state.locked = false }
}
