/*
 * Turns a mailbox screen into a scrolling list. inboxView and boxDrafts give a derived view of the
 * box, view.items flattens it with the drafts into headings, message rows and draft rows, and a
 * LazyColumn draws them. Each MessageRow owns an Animatable offset for its swipe and, on release,
 * hands the chosen action to swipe, which archives or trashes directly and sends the rest to
 * DeskOps. selectRange and toggleSelect edit the shared DeskState selection and anchor against the
 * message-id order that InboxScreen also publishes to AppState.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.PointerMatcher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.onClick
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.Sheet
import app.lorlaro.mail.data.Message
import app.lorlaro.mail.data.Outgoing
import app.lorlaro.mail.data.SwipeAction
import app.lorlaro.mail.ui.DeskOps
import app.lorlaro.mail.ui.DeskState
import app.lorlaro.mail.ui.Fmt
import app.lorlaro.mail.ui.Item
import app.lorlaro.mail.ui.LocalDeskState
import app.lorlaro.mail.ui.components.Dot
import app.lorlaro.mail.ui.components.Icon
import app.lorlaro.mail.ui.components.rowPad
import app.lorlaro.mail.ui.theme.Snd
import app.lorlaro.mail.ui.theme.Type
import app.lorlaro.mail.ui.theme.ts
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/** Share of the row's width a swipe must pass to act, and to take the long-swipe-left action. */
private const val SwipeAct = 0.25f
/**
 * With a 400px row, a drag acts past 100px and takes the long left action past 240px. SwipeLong
 * has to stay above SwipeAct, because the long check runs first and would otherwise leave the
 * plain left action unreachable.
 */
private const val SwipeLong = 0.6f

/**
 * The message list of the mailbox [s]: its title, the Focused/Other/VIP tabs of an inbox, the
 * box's local drafts, then its messages under date headings. A click opens a message (marking it
 * read per the setting); Shift+click selects a range from the anchor, Ctrl/Cmd+click adds or
 * removes one; a drag sideways runs the swipe actions of the settings. Publishes the on-screen
 * order to [AppState.listOrder] and a row opener to [AppState.rowSelect]; the scroll position is
 * kept per box in [AppState.listState].
 */
@Composable
fun InboxScreen(app: AppState, s: Screen.Inbox) {
    val repo = app.repo
    val c = Snd.c
    // Uses the host's DeskState when one is provided. Otherwise it uses one remembered here, so
    // the selection lasts only as long as this composition.
    val st = LocalDeskState.current ?: remember { DeskState() }
    val ops = remember(app, st) { DeskOps(app, st) }
    // With no entry for this screen in inboxTabs, the Focused tab is used.
    val tab = app.inboxTabs[s] ?: TabFocused
    // The remember keys make a new derived view when the screen or tab changes. Within one,
    // derivedStateOf recomputes only when state read by inboxView changes.
    val view by remember(app, s, tab) { derivedStateOf { inboxView(app, s, tab) } }
    val drafts by remember(app, s) { derivedStateOf { boxDrafts(app, s) } }
    // Rebuilt only when view or drafts yields a value unequal to the last, since remember compares
    // its keys with equals.
    val items = remember(view, drafts) { view.items(drafts) }
    // Holds message ids only, in view order. Headings and drafts are left out, so indexes here
    // differ from indexes into items.
    val order = remember(view) { view.list.map { it.id } }
    val listState = app.listState(s)
    val scope = rememberCoroutineScope()
    // The order advanceFrom steps through after an archive or a delete.
    SideEffect { app.listOrder = order }
    // Keyed on items, so the opener captures the current list for its index lookup. On dispose it
    // becomes a no-op, so a screen that has left is no longer driven.
    DisposableEffect(app, items) {
        // Opens the message if the repository finds it, then scrolls to its index in items, where
        // headings and drafts also count. With [Head, Draft, Row a, Row b], selecting b scrolls to
        // index 3. An id not in the list gives -1 and no scroll.
        app.rowSelect = { id ->
            repo.message(id)?.let(ops::open)
            val i = items.indexOfFirst { it is Item.Row && it.m.id == id }
            // Animated unless the host offers smooth scrolling and it is off; then it jumps.
            if (i >= 0) scope.launch { if (app.smoothScroll?.invoke() != false) listState.animateScrollToItem(i) else listState.scrollToItem(i) }
        }
        onDispose { app.rowSelect = {} }
    }
    // Id of the message shown on top, if any; it marks the matching row as open.
    val openId = (app.top as? Screen.Message)?.id
    // Account dots appear only in a view across accounts, and only when more than one account
    // exists.
    val showAcct = s.accountId == null && repo.accounts.size > 1
    Column(Modifier.fillMaxSize().background(c.bg)) {
        InboxHeader(app, s, view, tab)
        // Emptiness is judged on items, so a box holding only local drafts still shows the list.
        if (items.isEmpty()) {
            Column(
                Modifier.fillMaxSize().padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon("inbox", null, 40f, c.tx3)
                Spacer(Modifier.height(10.dp))
                // While any account reports syncing, the empty state says mail is being checked
                // rather than that there is none.
                Text(
                    if (repo.syncing.values.any { it }) "Checking for mail…" else "No messages",
                    style = ts(15f, 500, c.tx2),
                )
            }
        } else LazyColumn(Modifier.fillMaxSize().testTag("messageList"), state = listState) {
            items(items, key = { itemKey(it) }) { item ->
                when (item) {
                    is Item.Head -> Text(
                        item.title, style = Type.sectionHead(),
                        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 6.dp),
                    )
                    is Item.Row -> MessageRow(app, ops, st, view, item, item.m.id == openId, order, showAcct)
                    is Item.Draft -> DraftRow(app, item.o)
                }
            }
        }
    }
}

/**
 * The prefixes keep heading, message and draft keys apart even when a message id equals a draft id
 * or a heading title.
 */
private fun itemKey(it: Item): String = when (it) {
    is Item.Head -> "h:" + it.title
    is Item.Row -> "m:" + it.m.id
    is Item.Draft -> "d:" + it.o.id
}

/** The box's name over its account or unread count, and the tabs of an inbox's split. */
@Composable
private fun InboxHeader(app: AppState, s: Screen.Inbox, view: InboxView, tab: String) {
    val repo = app.repo
    val c = Snd.c
    // Null both for a cross-account box and for an account id the repository does not return.
    val acct = s.accountId?.let { repo.account(it) }
    // Cases are checked in order. With no account, the title comes from boxTitles keyed by s.box
    // (or "all" when it is null), falling back to "All Inboxes". An account with no folder gives
    // "Inbox". Otherwise the title is the folder's name found by path, or the raw path if no
    // folder matches.
    val title = when {
        acct == null -> boxTitles[s.box ?: "all"] ?: "All Inboxes"
        s.folder == null -> "Inbox"
        else -> repo.foldersOf(acct.id).firstOrNull { it.path == s.folder }?.name ?: s.folder
    }
    // Counts unread messages of the current view only, so the count follows the chosen tab.
    val unread = view.list.count { it.unread }
    Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 4.dp)) {
        Text(title, style = Type.pageTitle(), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(
            listOfNotNull(acct?.email, if (unread > 0) "$unread unread" else null).joinToString(" · ").ifEmpty { " " },
            style = ts(13f, 400, c.tx3), maxLines = 1,
        )
        // The Focused/Other split needs both the focusedInbox setting and an inbox screen;
        // otherwise the first tab is labelled All.
        val split = app.settings.focusedInbox && isInbox(s)
        val tabs = buildList {
            // Other shows its count only while it is not the selected tab and the count is above
            // zero, for example "Other · 4".
            if (split) { add(TabFocused to "Focused"); add(TabOther to if (view.otherCount > 0 && tab != TabOther) "Other · ${view.otherCount}" else "Other") }
            else add(TabFocused to "All")
            // The VIPs tab appears only on an inbox and only when at least one VIP exists.
            if (isInbox(s) && repo.vips.isNotEmpty()) add(TabVip to "VIPs")
        }
        // A lone tab is not drawn. Clicking a tab writes inboxTabs[s], which changes tab and so
        // the keys the view is remembered under.
        if (tabs.size > 1) Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            tabs.forEach { (key, label) ->
                val on = key == tab
                Box(
                    Modifier.clip(RoundedCornerShape(50)).background(if (on) c.accentSoft else c.surface2)
                        .clickable { app.inboxTabs[s] = key }.padding(horizontal = 14.dp, vertical = 6.dp),
                ) { Text(label, style = ts(13.5f, if (on) 600 else 500, if (on) c.accent else c.tx2)) }
            }
        }
    }
}

/** One message (or conversation) of the list, with its swipe background and selection; a right click opens its actions. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MessageRow(
    app: AppState, ops: DeskOps, st: DeskState, view: InboxView, row: Item.Row,
    open: Boolean, order: List<String>, showAcct: Boolean,
) {
    val m = row.m
    val c = Snd.c
    val settings = app.settings
    // Keyed on the message id, so a row reused for another message starts unswiped.
    val dx = remember(m.id) { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // Holds 1 until onSizeChanged reports the measured width; the swipe thresholds are fractions
    // of it.
    var width by remember { mutableIntStateOf(1) }
    // Undispatched, so every step lands before the drag's end starts the way back.
    val drag = rememberDraggableState { d -> scope.launch(start = CoroutineStart.UNDISPATCHED) { swipeDelta(dx, d) } }
    // Selection outranks the open highlight.
    val bg = when {
        m.id in st.sel -> c.accentSoft
        open -> c.surface3
        else -> c.bg
    }
    Box(Modifier.fillMaxWidth().onSizeChanged { width = it.width }) {
        // The action background shows only while the row is offset. Its choice mirrors the release
        // logic: a right offset gives swipeR, past SwipeLong to the left gives swipeLLong, and any
        // other left offset gives swipeL, even below the act threshold.
        if (dx.value != 0f) {
            val a = when {
                dx.value > 0 -> settings.swipeR
                dx.value < -width * SwipeLong -> settings.swipeLLong
                else -> settings.swipeL
            }
            Row(
                Modifier.matchParentSize().background(a.color).padding(horizontal = 22.dp),
                horizontalArrangement = if (dx.value > 0) Arrangement.Start else Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(a.icon, null, 20f, Color.White)
                Text(a.label, style = ts(14f, 600, Color.White), modifier = Modifier.padding(start = 8.dp))
            }
        }
        Row(
            Modifier.offset { IntOffset(dx.value.roundToInt(), 0) }.fillMaxWidth().background(bg)
                .testTag("row:" + m.id)
                .draggable(drag, Orientation.Horizontal, onDragStopped = {
                    val w = width.toFloat()
                    val a = when {
                        // On release with a 400px row, dx 120 gives swipeR, -150 gives swipeL,
                        // -260 gives swipeLLong and 80 gives nothing. The checks run in the order
                        // right, long left, short left. resetSwipe follows whether or not an
                        // action ran.
                        dx.value > w * SwipeAct -> app.settings.swipeR
                        dx.value < -w * SwipeLong -> app.settings.swipeLLong
                        dx.value < -w * SwipeAct -> app.settings.swipeL
                        else -> null
                    }
                    if (a != null) swipe(app, ops, a, m)
                    resetSwipe(dx)
                })
                .onClick(keyboardModifiers = { isShiftPressed }) { selectRange(st, order, m.id, (app.top as? Screen.Message)?.id) }
                .onClick(keyboardModifiers = { isCtrlPressed || isMetaPressed }) { toggleSelect(st, order, m.id, (app.top as? Screen.Message)?.id) }
                .onClick(keyboardModifiers = { !isShiftPressed && !isCtrlPressed && !isMetaPressed }) { ops.open(m) }
                .onClick(matcher = PointerMatcher.mouse(PointerButton.Secondary)) { app.showSheet(Sheet.MessageActions(m.id)) }
                .padding(start = 12.dp, end = 14.dp, top = rowPad(Snd.density), bottom = rowPad(Snd.density)),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The 8dp slot is kept even for read messages, so text lines up across rows.
            Box(Modifier.width(8.dp).padding(top = 6.dp)) { if (m.unread) Dot(c.accent, 8.dp) }
            // A message counts as sent when its folder equals its account's sent path. The row
            // then names the first recipient, or shows just "To: " when there is none.
            val sent = view.sentPaths[m.accountId] == m.folder
            val name = if (sent) "To: " + (m.to.firstOrNull()?.let(::shortName) ?: "") else senderName(m)
            if (settings.showAvatars) Box(
                Modifier.size(38.dp).clip(CircleShape).background(m.color),
                contentAlignment = Alignment.Center,
            ) { Text(initials(if (sent) name.removePrefix("To: ") else name), style = ts(14f, 600, Color.White)) }
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The sender's address is lowercased before the VIP lookup.
                        if (m.email.lowercase() in view.vip) Icon("star", null, 14f, c.flag)
                        Text(
                            name, style = ts(15f, if (m.unread) 700 else 500), maxLines = 1,
                            overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false),
                        )
                        // A thread count appears only for conversations of two or more messages.
                        if (row.thread > 1) Text("${row.thread}", style = ts(12.5f, 600, c.tx3))
                    }
                    if (m.attachments > 0) Icon("attach_file", null, 15f, c.tx3)
                    if (m.flagged) Icon("flag", null, 15f, c.flag)
                    // The dot appears only when account dots are on and the view has a colour for
                    // this account.
                    if (showAcct) view.colors[m.accountId]?.let { Dot(it, 7.dp) }
                    Text(Fmt.short(m.date), style = ts(12.5f, if (m.unread) 600 else 400, if (m.unread) c.accent else c.tx3))
                }
                Text(
                    m.subject.ifBlank { "(no subject)" }, style = ts(14f, if (m.unread) 600 else 400),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // previewLines both turns the preview on (when above 0) and caps its lines.
                if (m.preview.isNotBlank() && settings.previewLines > 0) Text(
                    m.preview, style = ts(13.5f, 400, c.tx2, lineHeight = 1.35f),
                    maxLines = settings.previewLines, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** Shift+click: selects the rows from the anchor (else the open message [openId]) to [id], in list [order]. */
internal fun selectRange(st: DeskState, order: List<String>, id: String, openId: String?) {
    // The anchor wins over openId. If neither is in order (indexOf gives -1, including for null),
    // only the clicked row is selected. With order [a, b, c, d, e] and anchor b, a click on d
    // selects b, c and d, and a later click on a selects a and b. The anchor is not moved here, so
    // repeated Shift+clicks pivot on it.
    val from = order.indexOf(st.anchor ?: openId)
    val to = order.indexOf(id)
    // The range replaces the previous selection rather than adding to it.
    st.sel.clear()
    if (from < 0 || to < 0) st.sel.add(id) else st.sel.addAll(order.subList(min(from, to), max(from, to) + 1))
}

/**
 * Ctrl/Cmd+click: adds [id] to the selection or takes it out, and makes it the anchor. A new
 * selection starts with the open message [openId], so the click adds to what is shown.
 */
internal fun toggleSelect(st: DeskState, order: List<String>, id: String, openId: String?) {
    // Example: while reading a, a Ctrl+click on c selects a and c, but a Ctrl+click on a while a
    // is open selects just a.
    if (st.sel.isEmpty() && openId != null && openId != id && openId in order) st.sel.add(openId)
    // remove returns false when the id was absent, so this one call toggles.
    if (!st.sel.remove(id)) st.sel.add(id)
    st.anchor = id
}

/** A local draft at the top of the Drafts folder; a click goes on writing it. */
@Composable
private fun DraftRow(app: AppState, o: Outgoing) {
    val c = Snd.c
    // A click pushes a Compose screen for this draft's id.
    Row(
        Modifier.fillMaxWidth().clickable { app.push(Screen.Compose(draftId = o.id)) }
            .padding(start = 32.dp, end = 14.dp, top = rowPad(Snd.density), bottom = rowPad(Snd.density)),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon("draft", null, 20f, c.danger)
        Column(Modifier.weight(1f)) {
            Row {
                Text(
                    "Draft" + (o.to.firstOrNull()?.let { " to " + shortName(it) } ?: ""),
                    style = ts(15f, 600, c.danger), maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                )
                Text(Fmt.short(o.updated), style = ts(12.5f, 400, c.tx3))
            }
            Text(o.subject.ifBlank { "(no subject)" }, style = ts(14f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The body is shown trimmed and on one line, and only when it is not blank.
            if (o.body.isNotBlank()) Text(o.body.trim(), style = ts(13.5f, 400, c.tx2), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * Runs a swipe action on [m]: archive and delete move it at once (delete asks first when the
 * setting says so) and step the reader on when it was open; the rest go through [DeskOps].
 */
private fun swipe(app: AppState, ops: DeskOps, a: SwipeAction, m: Message) {
    val ids = listOf(m.id)
    when (a) {
        // advanceFrom runs synchronously, before the move is launched.
        SwipeAction.Archive -> { app.advanceFrom(m.id); app.launch { archiveRowAction(app.repo, m.id, app) } }
        SwipeAction.Delete -> {
            // Wrapped in a lambda ending in Unit, so the same steps can run now or be handed to
            // the confirm sheet.
            val trash = { app.advanceFrom(m.id); app.launch { trashRowAction(app.repo, m.id, app) }; Unit }
            if (app.settings.confirmDelete) app.showSheet(Sheet.Confirm("Delete message?", "It'll be moved to Trash.", "Delete", trash))
            else trash()
        }
        // The remaining actions each take a one-element id list.
        SwipeAction.Read -> ops.read(ids)
        SwipeAction.Flag -> ops.flag(ids)
        SwipeAction.Snooze -> ops.snooze(ids)
        SwipeAction.Move -> ops.move(ids)
        SwipeAction.None -> {}
    }
}
