package app.lorlaro.mail.desktop

import java.awt.Desktop
import java.awt.Taskbar
import java.awt.desktop.AppReopenedListener

/**
 * macOS integration via java.awt.Desktop / Taskbar (no native code):
 *  - mailto: URLs delivered by the OS (APP_OPEN_URI);
 *  - About / Preferences / Quit through the Apple menu bar handlers;
 *  - unread count as badge on the dock icon (Taskbar icon badge).
 * Everything no-ops on other platforms.
 */
object MacApp {
    /** Until rebound, incoming mailto URLs are kept in [pending]. */
    @Volatile var onMailto: (String) -> Unit = { pending = it }
    /**
     * Only the latest URL is kept; a second one arriving before rebinding overwrites the first.
     */
    @Volatile var pending: String? = null
    @Volatile var onReopen: () -> Unit = {}
    @Volatile var onAbout: () -> Unit = {}
    @Volatile var onSettings: () -> Unit = {}
    /**
     * This default exits the process without any cleanup; the app may rebind it.
     */
    @Volatile var onQuit: () -> Unit = { kotlin.system.exitProcess(0) }

    fun install() {
        if (!Os.mac || !Desktop.isDesktopSupported()) return
        val d = Desktop.getDesktop()
        // Each handler sits in its own runCatching, so one unsupported or failing registration
        // does not skip the others.
        runCatching {
            if (d.isSupported(Desktop.Action.APP_OPEN_URI)) d.setOpenURIHandler { e ->
                e.uri?.toString()?.takeIf { it.startsWith("mailto:", true) }?.let(onMailto)
            }
        }
        runCatching {
            if (d.isSupported(Desktop.Action.APP_ABOUT)) d.setAboutHandler { onAbout() }
        }
        runCatching {
            if (d.isSupported(Desktop.Action.APP_PREFERENCES)) d.setPreferencesHandler { onSettings() }
        }
        runCatching {
            if (d.isSupported(Desktop.Action.APP_QUIT_HANDLER)) d.setQuitHandler { _, response ->
                response.cancelQuit() // onQuit decides whether and how to exit
                onQuit()
            }
        }
        runCatching {
            if (d.isSupported(Desktop.Action.APP_EVENT_REOPENED)) d.addAppEventListener(
                AppReopenedListener { onReopen() }
            )
        }
    }

    /** Dock badge with the given count (capped at "999+"); clears at 0 or below. */
    fun badge(n: Int) {
        if (!Os.mac || !Taskbar.isTaskbarSupported()) return
        runCatching {
            val t = Taskbar.getTaskbar()
            if (t.isSupported(Taskbar.Feature.ICON_BADGE_NUMBER))
                // For example 1500 shows "999+", 42 shows "42", and 0 or a negative count passes
                // null, which clears the badge.
                t.setIconBadge(if (n > 0) (if (n > 999) "999+" else n.toString()) else null)
        }
    }
}
