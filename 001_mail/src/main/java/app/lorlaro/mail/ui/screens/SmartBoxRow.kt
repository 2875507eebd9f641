/*
 * Draws one smart-mailbox drawer row for the key at index i. The key picks the Screen.Inbox, the
 * title and the icon, and the row's count comes from mailbox(app, box). A tap calls drawerGo and a
 * long press opens a folder menu sheet.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.Sheet

// ───────── drawer rows ─────────

@Composable
internal fun LazyItemScope.SmartBoxRow(smart: List<String>, app: AppState, cur: Screen.Inbox?, i: Int) {
    // i must be a valid index into smart, and the key must exist in boxTitles and boxIcons,
    // because the !! below throws otherwise.
    val key = smart[i]
    val box = Screen.Inbox(key)
    // Snoozed, flagged and followup count every message, while other keys count only unread ones,
    // so 5 messages with 2 unread shows 2.
    val cnt = when (key) {
        "snoozed" -> mailbox(app, box).size
        "flagged" -> mailbox(app, box).size
        "followup" -> mailbox(app, box).size
        else -> mailbox(app, box).count { it.unread }
    }
    // The row is selected only when the current inbox has this key and no accountId, so an
    // account's inbox with the same key leaves it unhighlighted.
    DrawerRow(
        title = boxTitles[key]!!, icon = boxIcons[key]!!, count = cnt,
        selected = cur?.box == key && cur.accountId == null,
        onLongClick = remember(app, key) { { app.showSheet(Sheet.FolderMenu(boxTitles[key]!!, key)) } },
        onClick = remember(app, box) { { app.drawerGo(box) } },
    )
}
