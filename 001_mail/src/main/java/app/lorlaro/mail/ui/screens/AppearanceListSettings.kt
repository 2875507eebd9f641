/*
 * Renders the list-appearance rows of a settings column: a grouped appearance block, then rows for
 * sender initials, preview length, Focused Inbox, threading and sort. Rows read values from
 * settings but never change it. Each handler passes app.set a copy with one field changed, and is
 * remembered so recomposition reuses it.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Sheet
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.data.SortOrder
import app.lorlaro.mail.ui.components.GroupItem
import app.lorlaro.mail.ui.components.R

class AppearanceListSettings(private val settings: MailSettings, private val app: AppState) {
    @Composable
    operator fun ColumnScope.invoke(){
    GroupItem {
        AppearanceGroupContent(app)
    }
    R(
        title = "Show sender initials",
        checked = settings.showAvatars,
        onCheckedChange = remember(app) { { v -> app.set { it.copy(showAvatars = v) } } }
    )
    // The label is plural only above one line, so 1 shows "1 line" and 2 shows "2 lines"; on click
    // 3 wraps to (3 % 3) + 1 = 1.
    R(
        title = "Preview",
        value = "${settings.previewLines} line${if (settings.previewLines > 1) "s" else ""}",
        // Cycles through 1, 2 and 3 preview lines
        onClick = remember(app) { { app.set { it.copy(previewLines = (it.previewLines % 3) + 1) } } }
    )
    R("Focused Inbox", "Newsletters and automated mail go to Other",
        checked = settings.focusedInbox, onCheckedChange = remember(app) { { v -> app.set { it.copy(focusedInbox = v) } } })
    R(
        title = "Group by conversation",
        checked = settings.threading,
        onCheckedChange = remember(app) { { v -> app.set { it.copy(threading = v) } } }
    )
    // This handler is also keyed on settings because it reads settings.sort to preselect the
    // current choice; keyed on app alone it would keep an old selection.
    R(
        title = "Sort",
        value = settings.sort.label,
        onClick = remember(app, settings) {
            {
                // Options pair each enum name with its label, and the picked name goes back
                // through SortOrder.valueOf.
                val sortOptions = SortOrder.entries.map { it.name to it.label }
                app.showSheet(Sheet.Pick("Sort", sortOptions, settings.sort.name) {
                    v -> app.set { it.copy(sort = SortOrder.valueOf(v)) }
                })
            }
        }
    )
    }
}
