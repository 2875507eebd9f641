/*
 * Draws the Outbox drawer row, showing the count ob and calling app.push with Screen.Outbox on
 * tap.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen

// ───────── drawer rows ─────────

@Composable
internal fun LazyItemScope.OutboxRow(ob: Int, app: AppState) {
    // ob is passed through unchanged as the row count, and the remembered lambda is rebuilt only
    // when app changes.
    DrawerRow("Outbox", "outbox", count = ob, onClick = remember(app) { { app.push(Screen.Outbox) } })
}
