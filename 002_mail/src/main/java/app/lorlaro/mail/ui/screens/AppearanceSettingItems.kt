/*
 * Renders the appearance rows of a settings column: a grouped block drawn by
 * AppearanceGroupContent, then rows that each show one field of the MailSettings given at
 * construction. Every change goes through app.set as a copy of the current settings with one field
 * replaced, so rows read from the snapshot and write only through AppState.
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

class AppearanceSettingItems(
    private val settings: MailSettings,
    private val app: AppState,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        GroupItem {
            AppearanceGroupContent(app)
        }
        // remember(app) keeps the same switch lambda across recompositions while app is unchanged.
        R(
            "Show sender initials",
            switch = settings.showAvatars,
            onSwitch = remember(app) { { v: Boolean -> app.set { it.copy(showAvatars = v) } } },
        )
        R(
            "Preview",
            valueLabel = "${settings.previewLines} line${if (settings.previewLines > 1) "s" else ""}",
            // Cycles the preview length through 1, 2 and 3 lines.
            onClick = remember(app) { { app.set { it.copy(previewLines = it.previewLines % 3 + 1) } } },
        )
        R(
            "Focused Inbox", "Newsletters and automated mail go to Other",
            switch = settings.focusedInbox,
            onSwitch = remember(app) { { v: Boolean -> app.set { it.copy(focusedInbox = v) } } },
        )
        R(
            "Group by conversation",
            switch = settings.threading,
            onSwitch = remember(app) { { v: Boolean -> app.set { it.copy(threading = v) } } },
        )
        R(
            "Sort",
            valueLabel = settings.sort.label,
            onClick = remember(app, settings) {
                { app.showSheet(Sheet.Pick("Sort", SortOrder.entries.map { it.name to it.label }, settings.sort.name) { app.set { s -> s.copy(sort = SortOrder.valueOf(it)) } }) }
            },
        )
    }
}
