/*
 * Builds the drawer as a full-screen Box: a scrim drawn first, then a 300dp LazyColumn laid over
 * its left side. The column's entries come from lookups made on each composition: the smart boxes
 * to show, the count of outgoing items that are not drafts, and each account's listed folders.
 * Each entry gets a string key built from its kind and id, so rows keep their state as accounts or
 * folders come and go. All mailbox rows receive cur, the Inbox screen at the first stack entry.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.Sheet
import app.lorlaro.mail.data.OutState
import app.lorlaro.mail.ui.listedFolders
import app.lorlaro.mail.ui.shownSmartBoxes
import app.lorlaro.mail.ui.theme.Snd
import app.lorlaro.mail.ui.theme.ts

/**
 * The navigation drawer of the one-page-at-a-time layout, over a scrim that closes it: the shown
 * smart boxes, "Edit smart mailboxes", the Outbox, each account's inbox and folders, then
 * "Add account" and "Settings". A long press on a mailbox opens its [app.lorlaro.mail.Sheet.FolderMenu].
 */
@Composable
fun Drawer(app: AppState) {
    val repo = app.repo
    val c = Snd.c
    // Null when the first stack entry is not a mailbox list. app.stack must hold at least one
    // entry, since first() throws on an empty list.
    val cur = app.stack.first().screen as? Screen.Inbox
    val smart = shownSmartBoxes(app)
    // Counts every outgoing item except drafts: with two drafts and three queued messages, ob is
    // 3.
    val ob = repo.outgoing.count { it.state != OutState.Draft }
    Box(Modifier.fillMaxSize()) {
        // A click anywhere on the scrim closes the drawer. The null indication means no ripple is
        // drawn over it.
        Box(
            Modifier.fillMaxSize().background(c.scrim)
                .clickable(remember { MutableInteractionSource() }, null) { app.drawerOpen = false },
        )
        LazyColumn(Modifier.width(300.dp).fillMaxHeight().background(c.surface).testTag("drawer")) {
            item { Spacer(Modifier.height(12.dp)) }
            // LazyColumn keys must be unique, so each smart box name may appear only once in
            // smart.
            for (i in smart.indices) item(key = "box:" + smart[i]) { SmartBoxRow(smart, app, cur, i) }
            item(key = "editSmart") { EditSmartRow(c, app) }
            item(key = "div1") { DividerItem(c) }
            item(key = "outbox") { OutboxRow(ob, app) }
            for (account in repo.accounts) {
                item(key = "acct:" + account.id) {
                    Text(
                        account.short.uppercase(), style = ts(11.5f, 700, c.tx2, 0.04.em),
                        modifier = Modifier.padding(start = 24.dp, top = 14.dp, bottom = 4.dp),
                    )
                }
                item(key = "inbox:" + account.id) { AccountInboxItem(cur, account, app) }
                // The key pairs the account id with the folder path, so equal paths in two
                // accounts still get distinct keys.
                for (folder in listedFolders(repo, account.id)) item(key = "f:" + account.id + "|" + folder.path) {
                    FolderItem(cur, account, repo, folder, app)
                }
            }
            item(key = "div2") { DividerItem(c) }
            item(key = "add") { AddAccountItem(app) }
            item(key = "settings") { SettingsItem(app) }
            item { Spacer(Modifier.height(12.dp)) }
        }
    }
}
