package app.lorlaro.mail.ui

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.lorlaro.mail.AppState
import app.lorlaro.mail.ComposeMode
import app.lorlaro.mail.Screen
import app.lorlaro.mail.Sheet
import app.lorlaro.mail.data.FolderRole
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.data.OutState
import app.lorlaro.mail.ui.components.Icon
import app.lorlaro.mail.ui.components.IconBtn
import app.lorlaro.mail.ui.screens.Drawer
import app.lorlaro.mail.ui.screens.InboxScreen
import app.lorlaro.mail.ui.screens.MessageScreen
import app.lorlaro.mail.ui.screens.SearchScreen
import app.lorlaro.mail.ui.screens.boxTitles
import app.lorlaro.mail.ui.screens.mailbox
import app.lorlaro.mail.ui.theme.Snd
import app.lorlaro.mail.ui.theme.SndColors
import app.lorlaro.mail.ui.theme.ts
import java.awt.Cursor
import kotlinx.coroutines.launch

/** Smart boxes whose count is every message in them; the others count unread mail. */
internal val totalCountBoxes = setOf("snoozed", "flagged", "followup")

/** The smart boxes the sidebar and the drawer show: every [boxTitles] key not in `hiddenSmart`. */
internal fun shownSmartBoxes(app: AppState): List<String> =
    boxTitles.keys.filter { it !in app.settings.hiddenSmart }

/** The count a smart box's row shows: its total for [totalCountBoxes], else its unread mail. */
internal fun smartBoxCount(app: AppState, box: String): Int {
    val list = mailbox(app, Screen.Inbox(box))
    return if (box in totalCountBoxes) list.size else list.count { it.unread }
}

/** The folders listed under an account: all but the inbox, which the account's Inbox row stands for. */
internal fun listedFolders(repo: MailRepo, accountId: String) =
    repo.foldersOf(accountId).filter { it.role != FolderRole.Inbox }

/**
 * The main window's mail desk: the toolbar over either the sidebar, the message list and the
 * reader side by side ([AppState.inSplit]; the reader alone across the window when
 * [AppState.readerFull]), or one page at a time (the top of the stack) with the drawer. Owns the
 * selection ([DeskState], given to the list through [LocalDeskState]), the actions on it
 * ([DeskOps]) and the desk's keys ([DeskKeys.handler]).
 */
@Composable
fun DesktopShell(app: AppState) {
    val repo = app.repo
    val c = Snd.c
    val st = LocalDeskState.current ?: remember(app) { DeskState() }
    val ops = remember(app, st) { DeskOps(app, st) }
    val cur = app.stack.first().screen as? Screen.Inbox ?: Screen.Inbox()
    val top = app.stack.last()
    val openId = (top.screen as? Screen.Message)?.id
    DisposableEffect(app, ops) {
        DeskKeys.handler = deskKeys(app, ops)
        onDispose { DeskKeys.handler = { false } }
    }
    // Esc first leaves the reader's full width.
    BackHandler(app, app.readerFull && app.inSplit) { app.readerFull = false }
    CompositionLocalProvider(LocalDeskState provides st) {
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                if (top.screen !is Screen.Search) Toolbar(app, ops, st, cur, openId)
                if (app.inSplit) Row(Modifier.weight(1f).fillMaxWidth()) {
                    if (!app.readerFull) {
                        val side = paneWidth("sidebar", 232f, 180f, 360f)
                        val list = paneWidth("list", 400f, 300f, 640f)
                        Sidebar(app, repo, c, cur, Modifier.width(side.value.dp))
                        Splitter(side)
                        Box(Modifier.width(list.value.dp).fillMaxHeight()) { InboxScreen(app, cur) }
                        Splitter(list)
                    }
                    Box(Modifier.weight(1f).fillMaxHeight().background(c.surface)) {
                        if (openId != null) key(top.key) { MessageScreen(app, openId) }
                        else Text(
                            "No message open", style = ts(15f, 500, c.tx3),
                            modifier = Modifier.align(Alignment.Center),
                        )
                    }
                } else Box(Modifier.weight(1f).fillMaxWidth()) {
                    key(top.key) {
                        when (val s = top.screen) {
                            is Screen.Inbox -> InboxScreen(app, s)
                            is Screen.Message -> MessageScreen(app, s.id)
                            is Screen.Search -> SearchScreen(app, s)
                            else -> {}
                        }
                    }
                }
            }
            if (app.drawerOpen && !app.inSplit) Drawer(app)
        }
    }
}

/** A pane width in dp, kept in [DeskLayout] under [name] and clamped to [min]..[max]. */
private class PaneWidth(val name: String, initial: Float, val min: Float, val max: Float) {
    var value by mutableFloatStateOf(initial.coerceIn(min, max))
}

@Composable
private fun paneWidth(name: String, default: Float, min: Float, max: Float) =
    remember(name) { PaneWidth(name, DeskLayout.get(name, default), min, max) }

/** The draggable line between two panes; the new width is stored when the drag ends. */
@Composable
private fun Splitter(w: PaneWidth) {
    val density = androidx.compose.ui.platform.LocalDensity.current.density
    val drag = rememberDraggableState { d -> w.value = (w.value + d / density).coerceIn(w.min, w.max) }
    Box(
        Modifier.width(5.dp).fillMaxHeight()
            .pointerHoverIcon(PointerIcon(Cursor(Cursor.E_RESIZE_CURSOR)))
            .draggable(drag, Orientation.Horizontal, onDragStopped = { DeskLayout.put(w.name, w.value) }),
        contentAlignment = Alignment.Center,
    ) { Box(Modifier.width(1.dp).fillMaxHeight().background(Snd.c.sep)) }
}

/**
 * The mailboxes to choose from: the shown smart boxes with their counts, the Outbox with its
 * badge, then each account (collapsible) with its inbox and folders; a right-click offers to sync.
 */
@Composable
private fun Sidebar(app: AppState, repo: MailRepo, colors: SndColors, cur: Screen.Inbox, modifier: Modifier) {
    val closed = remember { mutableStateListOf<String>() }
    val smart = shownSmartBoxes(app)
    val counts = smart.associateWith { smartBoxCount(app, it) }
    val ob = repo.outgoing.count { it.state != OutState.Draft }
    LazyColumn(modifier.fillMaxHeight().background(colors.surface2).testTag("sidebar")) {
        item { Spacer(Modifier.height(8.dp)) }
        items(smart, key = { "box:$it" }) { box -> SidebarInboxItem(app, box, counts, cur)(this) }
        item(key = "outbox") { SidebarOutboxRow(repo, ob, colors, app)(this) }
        for (account in repo.accounts) {
            item(key = "acct:" + account.id) { SidebarAccountHeader(account, closed, colors, repo)(this) }
            if (account.id in closed) continue
            item(key = "inbox:" + account.id) { AccountContextMenuItem(app, account, repo, cur)(this) }
            items(listedFolders(repo, account.id), key = { "f:" + account.id + "|" + it.path }) { folder ->
                val count = when (folder.role) {
                    FolderRole.Drafts -> repo.outgoing.count { it.accountId == account.id && it.state == OutState.Draft }
                    FolderRole.Other, FolderRole.Archive -> folder.unread
                    else -> 0
                }
                val on = cur.accountId == account.id && cur.folder == folder.path
                ContextMenuArea({ folderMenu(app, folder.name, account.id, folder.path) }) {
                    FolderRow(folder, count, on, app, account)()
                }
            }
        }
        item { Spacer(Modifier.height(16.dp)) }
    }
}

/**
 * The bar over the desk: the drawer (one page at a time) or back, the search field, refresh,
 * the actions on the selection or the open message ([DeskOps.targets]), the open message's other
 * actions (More), the reader's full width and a new message.
 */
@Composable
private fun Toolbar(app: AppState, ops: DeskOps, st: DeskState, box: Screen.Inbox, openId: String?) {
    val repo = app.repo
    val c = Snd.c
    val scope = rememberCoroutineScope()
    val ids = ops.targets(openId)
    val on = ids.isNotEmpty()
    val dim = c.tx3.copy(alpha = 0.5f)
    Row(
        Modifier.fillMaxWidth().height(52.dp).background(c.surface).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // One page at a time, the list's page opens the drawer (the reader's page has its own back).
        if (!app.inSplit && app.top is Screen.Inbox) IconBtn("menu", { app.drawerOpen = true }, "Mailboxes")
        SearchField(app, st, box)
        IconBtn("refresh", { scope.launch { ToolbarRefresh(box, repo, app)(this) } }, "Refresh")
        IconBtn(
            "filter_list", { app.showSheet(Sheet.Filter) }, "Filter",
            if (app.inboxFilter != null) c.accent else c.tx2,
        )
        Spacer(Modifier.weight(1f))
        val t = if (on) c.tx2 else dim
        IconBtn("archive", { ops.remove(ids, false) }, "Archive", t)
        IconBtn("delete", { ops.remove(ids, true) }, "Delete", t)
        IconBtn("mark_email_unread", { ops.read(ids) }, "Read or unread", t)
        IconBtn("flag", { ops.flag(ids) }, "Flag", t)
        IconBtn("drive_file_move", { ops.move(ids) }, "Move", t)
        IconBtn("schedule", { ops.snooze(ids) }, "Snooze", t)
        val one = if (openId != null && st.sel.size <= 1) c.tx2 else dim
        IconBtn("reply", { if (st.sel.size <= 1) ops.reply(openId, ComposeMode.Reply) }, "Reply", one)
        IconBtn("reply_all", { if (st.sel.size <= 1) ops.reply(openId, ComposeMode.ReplyAll) }, "Reply all", one)
        IconBtn("forward", { if (st.sel.size <= 1) ops.reply(openId, ComposeMode.Forward) }, "Forward", one)
        IconBtn("more_vert", { if (st.sel.size <= 1 && openId != null) app.showSheet(Sheet.MessageActions(openId)) }, "More", one)
        if (app.inSplit && openId != null) IconBtn(
            if (app.readerFull) "close_fullscreen" else "open_in_full", { app.readerFull = !app.readerFull },
            "Reader full width",
        )
        IconBtn("edit", { ops.compose(box.accountId) }, "New message", c.accent)
    }
    Box(Modifier.fillMaxWidth().height(1.dp).background(c.sep))
}

/** The search field: Enter opens the Search screen with what was typed, for the current account. */
@Composable
private fun SearchField(app: AppState, st: DeskState, box: Screen.Inbox) {
    val c = Snd.c
    Row(
        Modifier.padding(horizontal = 6.dp).width(300.dp).height(34.dp).clip(RoundedCornerShape(9.dp))
            .background(c.surface2).padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon("search", null, 18f, c.tx3)
        Box(Modifier.weight(1f)) {
            if (st.query.isEmpty()) Text(
                "Search mail", style = ts(14f, 400, c.tx3), maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            BasicTextField(
                st.query, { st.query = it }, singleLine = true, textStyle = ts(14f, 400, c.tx),
                cursorBrush = SolidColor(c.accent),
                modifier = Modifier.fillMaxWidth().testTag("search").focusRequester(st.searchFocus)
                    .onFocusChanged { st.searchFocused = it.isFocused }
                    .onPreviewKeyEvent { e ->
                        if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        when (e.key) {
                            Key.Enter, Key.NumPadEnter -> {
                                val q = st.query.trim()
                                if (q.isNotEmpty()) {
                                    app.repo.addRecentSearch(q)
                                    st.query = ""
                                    app.push(Screen.Search(box.accountId, q))
                                }
                                true
                            }
                            Key.Escape -> if (st.query.isNotEmpty()) { st.query = ""; true } else false
                            else -> false
                        }
                    },
            )
        }
    }
}
