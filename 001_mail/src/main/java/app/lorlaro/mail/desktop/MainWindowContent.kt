package app.lorlaro.mail.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.WindowState

import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.data.MailRepo

import java.awt.Dimension

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun FrameWindowScope.MainWindowContent(
    repoProvider: () -> MailRepo,
    app: AppState,
    scope: CoroutineScope,
    platform: DesktopPlatform,
    composeWins: SnapshotStateList<ComposeWin>,
    mailtoArg: String?,
    updates: DesktopUpdates,
    visible: MutableState<Boolean>,
    windowState: WindowState,
) {
    val repo = repoProvider()
    // Cap how small the main window can be dragged.
    val frameWindow = this@MainWindowContent.window

    // Called on every recomposition; setting the same minimum again is harmless.
    frameWindow.minimumSize = Dimension(380, 560)

    // Reassigned on every recomposition, so the shared reference always points at the current
    // frame.
    mainFrame = frameWindow
    // macOS: content runs under a transparent title bar with no title text.
    if (Os.mac) remember {
        // remember runs this block only on first composition, so the client properties are set
        // once per window.
        frameWindow.rootPane.putClientProperty("apple.awt.fullWindowContent", true)
        frameWindow.rootPane.putClientProperty("apple.awt.transparentTitleBar", true)
        frameWindow.rootPane.putClientProperty("apple.awt.windowTitleVisible", false)
        // remember needs a value to store; this true is never read.
        true
    }

    // Bring the main window to the front once it is up.
    LaunchedEffect(Unit) { frameWindow.toFront() }

    // Bring back stored compose windows.
    LaunchedEffect(Unit) {
        composeWins.syncFromStore()
    }

    // Once the repo has loaded, open a mailto: captured at launch and check for updates.
    LaunchedEffect(repo.loaded) {
        // The effect restarts whenever loaded changes, so this guard skips the run made while
        // loading is still in progress.
        if (!repoProvider().loaded) return@LaunchedEffect
        mailtoArg?.let { app.openMailto(it) }
        updates.check(app)
    }

    // Log viewer support: note the path once (path != null ⇒ logging on).
    if (FrameLog.path != null) {
        LaunchedEffect(Unit) { FrameLog.g("launch log: ${FrameLog.path}") }
    }

    // Keep the window out of screenshots/recordings while the setting is on.
    // Keyed on the setting so toggling it reapplies capture exclusion both when turning on and
    // when turning off.
    LaunchedEffect(repoProvider().settings.secureScreen) {
        WinSystem.excludeFromCapture(frameWindow, repoProvider().settings.secureScreen)
    }

    // macOS menu bar.
    if (Os.mac) {
        MenuBar {
            // The repo is captured when the menu composes; the click handlers read this instance.
            val accounts = repoProvider()
            Menu("View") {
                Item("Unified inbox", onClick = { visible.value = true; app.go(Screen.Inbox()) })
            }
            Menu("New") {
                // The window is shown even with no accounts; Compose is pushed only when at least
                // one account exists.
                Item("New message", shortcut = KeyShortcut(Key.N, meta = true),
                    onClick = { visible.value = true; if (accounts.accounts.isNotEmpty()) app.push(Screen.Compose()) })
            }
            Menu("Mail") {
                // Sync runs in the window scope so the menu callback returns at once.
                Item("Check for mail now", shortcut = KeyShortcut(Key.F5),
                    onClick = { scope.launch { syncAllRepo(repoProvider) } })
            }
        }
    }

    // Every link opened from the UI goes through app.openLink, not the default URI handler.
    CompositionLocalProvider(LocalUriHandler provides object : UriHandler {
        override fun openUri(uri: String) { app.openLink(uri) }
    }) {
        MainWindowSurface(app)
    }
}
