/*
 * Builds the main window's menu bar as a File menu then a Window menu, handing each the shared
 * visibility state along with the repo reference and app state or the window state it needs.
 */
package app.lorlaro.mail.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.MenuBarScope
import androidx.compose.ui.window.WindowState

import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailRepo

import kotlinx.coroutines.CoroutineScope

import kotlin.jvm.internal.Ref

// Menu bar of the main window: File and Window menus.
@Composable
fun MenuBarScope.appMenus(
    repoRef: Ref.ObjectRef<MailRepo>, app: AppState, scope: CoroutineScope, visible: MutableState<Boolean>, windowState: WindowState
) {
        // The repo is passed as its reference rather than its current element, so the menu can
        // read a repo assigned to that reference later.
        Menu("File") { FileMenu(repoRef, app, scope, visible) }
        Menu("Window") { WindowMenu(windowState, visible) }
}
