/*
 * Draws one sidebar mailbox row and routes clicks to that box's inbox through app.root. The label
 * and icon are looked up by box, and the count falls back to 0 when absent.
 */
package app.lorlaro.mail.ui

import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.ui.screens.boxIcons
import app.lorlaro.mail.ui.screens.boxTitles

internal class SidebarInboxRowContent(
    private val box: String,
    private val counts: Map<String, Int>,
    private val cur: Screen.Inbox,
    private val app: AppState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The label and icon lookups throw if box is missing from boxTitles or boxIcons.
        val label = boxTitles[box]!!
        val icon = boxIcons[box]!!
        val count = counts[box] ?: 0
        // Only the all-accounts view highlights the row, so Inbox("x") with an accountId set
        // leaves the row unselected.
        val selected = cur.accountId == null && cur.box == box
        SideRow(label, icon, count, selected) { app.root(Screen.Inbox(box)) }
    }
}
