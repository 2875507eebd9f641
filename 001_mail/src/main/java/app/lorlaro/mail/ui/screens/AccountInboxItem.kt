/*
 * Drawer row for one account's inbox: a tap goes through drawerGo to that account's Inbox screen
 * with no folder, and a long press opens that account's folder menu sheet.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.Sheet
import app.lorlaro.mail.data.Account

@Composable
fun LazyItemScope.AccountInboxItem(
    cur: Screen.Inbox?,
    account: Account,
    app: AppState,
) {
    // Only the account id is compared; the current screen's folder is not checked.
    val sel = cur?.accountId == account.id
    DrawerRow(
        name = "Inbox",
        icon = "inbox",
        selected = sel,
        nested = true,
        onLong = { app.showSheet(Sheet.FolderMenu(title = account.short + " inbox", accountId = account.id)) },
        onClick = {
            app.drawerGo(Screen.Inbox(null, accountId = account.id))
        },
    )
}
