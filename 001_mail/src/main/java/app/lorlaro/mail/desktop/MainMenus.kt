package app.lorlaro.mail.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.MenuScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.isTraySupported
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.data.MailRepo
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The main window's File menu: new message, check for mail, settings, on Windows a Start menu
 *  shortcut, close and quit. */
@Composable
fun MenuScope.FileMenu(repoRef: Ref.ObjectRef<MailRepo>, app: AppState, scope: CoroutineScope, visible: MutableState<Boolean>) {
    // No shortcuts here: the window's key handler already acts on Ctrl+N and F5.
    Item("New message", enabled = repoRef.repo().accounts.isNotEmpty(), onClick = { app.push(Screen.Compose()) })
    Item("Check for mail now", onClick = { scope.launch { syncAllRepo(repoRef) } })
    Item("Settings", onClick = { app.push(Screen.Settings) })
    // PowerShell makes the shortcut; its toast or error shows in this window.
    if (Os.windows) Item("Add to Start menu", onClick = { scope.launch { addStartMenuShortcut(app) } })
    Separator()
    // Closing keeps the app running only where it has a place to stay (tray or Dock).
    if (isTraySupported || Os.mac) Item("Close window", onClick = { visible.value = false })
    Item("Quit", onClick = { SingleInstance.release(); kotlin.system.exitProcess(0) })
}

/** The main window's Window menu. */
@Composable
fun MenuScope.WindowMenu(windowState: WindowState, visible: MutableState<Boolean>) {
    Item("Minimize", onClick = { windowState.isMinimized = true })
    Item(if (windowState.placement == WindowPlacement.Maximized) "Restore size" else "Maximize", onClick = {
        windowState.placement =
            if (windowState.placement == WindowPlacement.Maximized) WindowPlacement.Floating else WindowPlacement.Maximized
    })
    Item("Lorlaro", onClick = { visible.value = true; windowState.isMinimized = false; mainFrame?.toFront() })
}
