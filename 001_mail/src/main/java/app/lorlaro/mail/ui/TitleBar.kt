package app.lorlaro.mail.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.lorlaro.mail.desktop.Os

/** True on macOS, where Cmd takes the place of Ctrl in shortcuts. */
val isMacOs: Boolean = Os.mac

/**
 * Height of the transparent macOS title bar that the window content runs under (the traffic
 * lights and the drag band sit there); 0 elsewhere.
 */
val titleBarInset: Dp = if (Os.mac) 28.dp else 0.dp
