/*
 * Shows one mailbox entry in the sidebar's lazy list, with a context menu around it. The menu is
 * built from the box's title and its count, which is 0 when the box is missing from counts. The
 * visible row is drawn by SidebarInboxRowContent using the same values.
 */
package app.lorlaro.mail.ui

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.ui.screens.boxTitles

/**
 * Because the class is a composable function type over LazyItemScope, an instance can serve as a
 * lazy item body; the item argument is ignored.
 */
internal class SidebarInboxItem(
    private val app: AppState,
    private val box: String,
    private val counts: Map<String, Int>,
    private val cur: Screen.Inbox,
) : @Composable (LazyItemScope) -> Unit {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    override fun invoke(item: LazyItemScope) {
        // boxTitles[box]!! throws when the box has no title entry.
        ContextMenuArea(
            items = {
                val label = boxTitles[box]!!
                val count = counts[box] ?: 0
                boxMenu(app, label, box, count)
            },
            // Called inside a lambda: a class's @Composable invoke cannot stand in for a composable
            // function value.
            content = { SidebarInboxRowContent(
                box = box,
                counts = counts,
                cur = cur,
                app = app,
            )() },
        )
    }
}
