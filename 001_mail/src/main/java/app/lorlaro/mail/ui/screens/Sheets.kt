package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.Sheet
import app.lorlaro.mail.data.FolderRole
import app.lorlaro.mail.ui.Fmt
import app.lorlaro.mail.ui.LocalDeskState
import app.lorlaro.mail.ui.components.ListRow
import app.lorlaro.mail.ui.components.TextBtn
import app.lorlaro.mail.ui.theme.Snd
import app.lorlaro.mail.ui.theme.Type
import app.lorlaro.mail.ui.theme.ts
import java.util.Calendar

/** The body of the open [sheet] in its slot at the bottom of the window. */
@Composable
fun SheetContent(app: AppState, sheet: Sheet) {
    Column(
        Modifier.fillMaxWidth().heightIn(max = 520.dp).verticalScroll(rememberScrollState())
            .padding(top = 18.dp, bottom = 12.dp).testTag("sheet"),
    ) {
        when (sheet) {
            is Sheet.Confirm -> ConfirmSheet(app, sheet)
            is Sheet.Move -> MoveSheet(app, sheet)
            is Sheet.Snooze -> SnoozeSheet(app, sheet)
            is Sheet.FolderMenu -> FolderMenuSheet(app, sheet)
            is Sheet.RowActions -> RowActionsSheet(app, sheet)
            Sheet.Filter -> FilterSheet(app)
            Sheet.SearchScope -> SearchScopeSheet(app)
            is Sheet.TextInput -> TextInputSheet(app, sheet)
            is Sheet.Pick -> PickSheet(app, sheet)
            Sheet.MailSound -> MailSoundSheet(app)
            is Sheet.MessageActions, is Sheet.Source, is Sheet.AttachmentActions, is Sheet.SenderCleanup,
            is Sheet.NewFolder -> MessageSheet(app, sheet)
            else -> ComposeSheet(app, sheet)
        }
    }
}

@Composable
internal fun SheetTitle(title: String, sub: String? = null) {
    Text(title, style = Type.sheetTitle(), modifier = Modifier.padding(horizontal = 20.dp))
    if (sub != null) Text(sub, style = ts(14f, 400, Snd.c.tx2), modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 6.dp))
}

/** Leaves the open message when it is one of [ids], the way [app.lorlaro.mail.ui.DeskOps.remove] does. */
internal fun leave(app: AppState, ids: List<String>) {
    val openId = (app.top as? Screen.Message)?.id
    if (openId != null && openId in ids) app.advanceFrom(openId, ids)
}

/** A text to type; Save closes the sheet and hands the text to [Sheet.TextInput.onSave]. */
@Composable
private fun TextInputSheet(app: AppState, s: Sheet.TextInput) {
    var text by remember(s) { mutableStateOf(s.initial) }
    SheetTitle(s.title)
    Field(text, { text = it }, s.label, s.placeholder, s.keyboard, s.multiline, Modifier.padding(start = 20.dp, end = 20.dp, top = 12.dp))
    Row(
        Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp, androidx.compose.ui.Alignment.End),
    ) {
        TextBtn("Cancel", { app.closeSheet() }, Snd.c.tx2)
        TextBtn("Save", { app.closeSheet(); s.onSave(text) })
    }
}

/** One of [Sheet.Pick.options], the selected one marked; a pick closes the sheet and runs onPick. */
@Composable
private fun PickSheet(app: AppState, s: Sheet.Pick) {
    SheetTitle(s.title)
    for ((key, label) in s.options) ListRow(
        label, icon = if (key == s.selected) "check" else "", tint = if (key == s.selected) Snd.c.accent else null,
    ) { app.closeSheet(); s.onPick(key) }
}

/** Asks before [Sheet.Confirm.onConfirm] runs; Cancel just closes. */
@Composable
private fun ConfirmSheet(app: AppState, s: Sheet.Confirm) {
    SheetTitle(s.title, s.body)
    Row(
        Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp, androidx.compose.ui.Alignment.End),
    ) {
        TextBtn("Cancel", { app.closeSheet() }, Snd.c.tx2)
        TextBtn(s.action, { app.closeSheet(); s.onConfirm() }, Snd.c.danger)
    }
}

/**
 * The folders of the messages' account to move them to (all but the one they are in), or a new
 * one; the move can be undone from the toast.
 */
@Composable
private fun MoveSheet(app: AppState, s: Sheet.Move) {
    val repo = app.repo
    val st = LocalDeskState.current
    val first = s.ids.firstNotNullOfOrNull { repo.message(it) }
    SheetTitle(if (s.ids.size > 1) "Move ${s.ids.size} messages" else "Move message")
    if (first == null) return
    val folders = repo.foldersOf(first.accountId).filter { it.path != first.folder }.sortedBy { it.role.order }
    for (f in folders) ListRow(f.name, icon = f.icon) {
        app.closeSheet()
        leave(app, s.ids)
        val undo = repo.moveWithUndo(s.ids, null, f.path, onError = app::err)
        st?.sel?.clear()
        app.toast("Moved to ${f.name}", undo = undo)
    }
    ListRow("New folder", icon = "create_new_folder") { app.showSheet(Sheet.NewFolder(first.accountId, s.ids)) }
}

/** When to bring the messages back: later today, tomorrow, the weekend, next week or a picked time. */
@Composable
private fun SnoozeSheet(app: AppState, s: Sheet.Snooze) {
    val repo = app.repo
    val st = LocalDeskState.current
    val snooze = { until: Long ->
        app.closeSheet()
        leave(app, s.ids)
        repo.setSnooze(s.ids, until)
        st?.sel?.clear()
        app.toast("Snoozed until ${Fmt.when_(until)}", undo = { repo.setSnooze(s.ids, null) })
    }
    SheetTitle(if (s.ids.size > 1) "Snooze ${s.ids.size} messages" else "Snooze until")
    val now = System.currentTimeMillis()
    val options = listOf(
        "Later today" to now + 3 * 3_600_000L,
        "Tomorrow" to Fmt.at(8, 1, now),
        "This weekend" to Fmt.next(Calendar.SATURDAY, 9, now),
        "Next week" to Fmt.next(Calendar.MONDAY, 8, now),
    )
    for ((label, t) in options) ListRow(label, Fmt.when_(t), "schedule") { snooze(t) }
    ListRow("Pick a date and time", icon = "calendar_month") { app.pickDateTime { snooze(it) } }
    if (s.ids.any { id -> repo.message(id)?.let(repo::isSnoozed) == true }) ListRow("Unsnooze", icon = "alarm_off") {
        app.closeSheet()
        repo.setSnooze(s.ids, null)
    }
}

/** A mailbox's menu: sync it now (a smart box syncs every account), mark all of it read, and (an account's) a new folder. */
@Composable
private fun FolderMenuSheet(app: AppState, s: Sheet.FolderMenu) {
    val repo = app.repo
    SheetTitle(s.title)
    val box = if (s.accountId != null) Screen.Inbox(null, s.accountId, s.folder) else Screen.Inbox(s.box)
    ListRow("Sync now", icon = "sync") {
        app.closeSheet()
        val acct = s.accountId
        app.launch { if (acct != null) syncFolderOrAll(s, repo, acct, app) else repo.syncAll(null) }
    }
    val unread = mailbox(app, box).filter { it.unread }
    if (unread.isNotEmpty()) ListRow("Mark all as read", "${unread.size} unread", "done_all") {
        app.closeSheet()
        repo.markAllRead(unread.map { it.id }, onError = app::err)
    }
    if (s.accountId != null) ListRow("New folder", icon = "create_new_folder") { app.showSheet(Sheet.NewFolder(s.accountId)) }
}

/** A list row's actions: archive or delete it now. */
@Composable
private fun RowActionsSheet(app: AppState, s: Sheet.RowActions) {
    val repo = app.repo
    val m = repo.message(s.id)
    SheetTitle(m?.subject?.ifBlank { "(no subject)" } ?: "Message")
    ListRow("Archive", icon = "archive") {
        app.closeSheet(); app.advanceFrom(s.id); app.launch { archiveRowAction(repo, s.id, app) }
    }
    ListRow("Delete", icon = "delete", tint = Snd.c.danger) {
        app.closeSheet(); app.advanceFrom(s.id); app.launch { trashRowAction(repo, s.id, app) }
    }
}

/** The inbox's label filters, by [AppState.inboxFilter] key; null shows everything. */
internal val inboxFilters = listOf(
    null to "All mail", "unread" to "Unread", "flagged" to "Flagged", "attachments" to "With attachments",
)

/** Whether [m] shows under the inbox's label [filter] (a key of [inboxFilters]). */
internal fun passesInboxFilter(filter: String?, m: app.lorlaro.mail.data.Message): Boolean = when (filter) {
    "unread" -> m.unread
    "flagged" -> m.flagged
    "attachments" -> m.attachments > 0
    else -> true
}

/** Picks the inbox's label filter ([AppState.inboxFilter]). */
@Composable
private fun FilterSheet(app: AppState) {
    SheetTitle("Show")
    for ((key, label) in inboxFilters) ListRow(
        label, icon = if (app.inboxFilter == key) "check" else "filter_list",
        tint = if (app.inboxFilter == key) Snd.c.accent else null,
    ) { app.inboxFilter = key; app.closeSheet() }
}

/** Picks which account the open search looks in: every account, or one. */
@Composable
private fun SearchScopeSheet(app: AppState) {
    val cur = app.top as? Screen.Search ?: return
    SheetTitle("Search in")
    val scopes = listOf(null to "All accounts") + app.repo.accounts.map { it.id to it.short }
    for ((id, label) in scopes) ListRow(
        label, icon = if (cur.scope == id) "check" else "inbox", tint = if (cur.scope == id) Snd.c.accent else null,
    ) {
        app.closeSheet()
        app.replace(Screen.Search(id, searchText[app] ?: cur.initialQuery))
    }
}
