package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Sheet
import app.lorlaro.mail.desktop.Graphics
import app.lorlaro.mail.ui.components.R

/**
 * The Appearance screen's graphics rows, each where the host offers it: the renderer (the saved
 * choice, and the one this session started with when they differ, with a restart to apply it) and
 * smooth scrolling.
 */
@Composable
internal fun ColumnScope.AppearanceGraphicsContent(app: AppState) {
    val mode = app.graphicsMode
    if (mode != null) {
        var saved by remember(app) { mutableStateOf(mode()) }
        val changed = saved != Graphics.started
        R("Renderer", if (changed) "This session started with ${Graphics.started}" else null, value = saved, onClick = {
            app.showSheet(Sheet.Pick("Renderer", Graphics.modes.map { it to it }, saved) { app.setGraphicsMode(it); saved = it })
        })
        val restart = app.restartApp
        if (changed && restart != null) R("Restart to apply the renderer", action = "Restart", onClick = restart)
    }
    val smooth = app.smoothScroll
    if (smooth != null) {
        var on by remember(app) { mutableStateOf(smooth()) }
        R("Smooth scrolling", checked = on, onCheckedChange = { app.setSmoothScroll(it); on = it })
    }
}
