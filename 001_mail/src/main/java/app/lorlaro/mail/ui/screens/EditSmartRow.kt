/*
 * Draws the drawer row that opens the smart-mailbox editor by calling app.push with
 * Screen.SmartEdit when tapped.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.ui.theme.SndColors

// ───────── drawer rows ─────────

@Composable
internal fun LazyItemScope.EditSmartRow(c: SndColors, app: AppState) {
    // remember(app) keeps one click lambda across recompositions until app changes, and the tint
    // comes from the theme's tx2 colour.
    DrawerRow(
        "Edit smart mailboxes",
        "tune",
        onClick = remember(app) { { app.push(Screen.SmartEdit) } },
        tint = c.tx2,
    )
}
