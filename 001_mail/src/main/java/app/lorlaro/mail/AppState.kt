package app.lorlaro.mail

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.lorlaro.mail.data.Attachment
import app.lorlaro.mail.data.Invite
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.data.Message
import app.lorlaro.mail.data.UpdateControl
import app.lorlaro.mail.ui.theme.Density
import app.lorlaro.mail.ui.theme.ThemeMode
import app.lorlaro.mail.ui.theme.UiFont
import java.io.File
import javax.mail.Flags
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The navigation back stack plus the overlay state (toasts, the bottom sheet, the nav drawer).
 */
@Stable
class AppState(
    private val scope: CoroutineScope,
    val repo: MailRepo,
    initial: List<Screen>,
) {
    /**
     * Keys only ever increase, so every stack entry gets a distinct key, even when the same screen
     * appears twice or replaces itself.
     */
    private var nextKey = 0L
    val stack = mutableStateListOf<StackEntry>().apply {
        // Entries passed in at construction start without an enter animation.
        initial.forEach { add(StackEntry(it, nextKey++, animate = false)) }
    }

    /** The modal sheet; at most one is shown at a time. */
    var sheet: Sheet? by mutableStateOf(null)
        private set
    var drawerOpen by mutableStateOf(false)

    var toast: Toast? by mutableStateOf(null)
        internal set
    /** Label filter for the inbox (null = no label filter). */
    var inboxFilter: String? by mutableStateOf(null)
    /** App-lock state; [unlock] clears it. */
    var locked by mutableStateOf(false)
    /** Wide layout (desktop + tablet); allows the two-pane split. */
    var wide by mutableStateOf(false)
    /** Current fold posture of the device. */
    var fold by mutableStateOf(FoldState())
    /** Reader expanded across the work area. */
    var readerFull by mutableStateOf(false)
    /** Effective reduce-motion preference. */
    var reduceMotion = false
    /** Message ids of the open list in on-screen order — [advanceFrom] steps through it. */
    var listOrder: List<String> = emptyList()
    /** Grants access to dropped items before they are handled. No-op by default. */
    var dropPermission: (Any) -> Unit = {}
    /** Scroll positions per inbox screen, held here so they survive navigation. */
    private val listStates = HashMap<Screen.Inbox, LazyListState>()
    /** Last-open secondary tab per inbox screen. */
    val inboxTabs = mutableStateMapOf<Screen.Inbox, String>()
    /**
     * Each state is created on first use and kept for the lifetime of this object.
     */
    fun listState(s: Screen.Inbox): LazyListState = listStates.getOrPut(s) { LazyListState() }

    private var toastJob: Job? = null

    /**
     * The composer's draft writeback, registered while a composer is open. [openMessage]
     * calls `saveAndClose` before swapping the reader over an open reply.
     */
    var compose: ComposeBridge? = null

    /** Host-provided file pickers and file opening. No-ops when unhosted. */
    var pickFiles: ((List<Any>) -> Unit) -> Unit = {}
    var pickImages: ((List<Any>) -> Unit) -> Unit = {}
    var openFile: (File, String) -> Unit = { _, _ -> }
    /** Persist a downloaded attachment; set by the host. */
    var saveAttachment: (File, String, String, Boolean) -> Unit = { _, _, _, _ -> }
    /** Share a downloaded attachment file; set by the host. */
    var shareAttachment: (File, String, String) -> Unit = { _, _, _ -> }
    /** Row selection hook for inbox rows. */
    var rowSelect: (String) -> Unit = {}
    /** Pick a folder for attachments; the default reports "". */
    var pickAttachDir: ((String) -> Unit) -> Unit = { it("") }
    /** Reveal the attachment folder. No-op by default. */
    var openAttachDir: () -> Unit = {}
    /** Share plain text. */
    var shareText: (String) -> Unit = {}
    /** Open a URL in the default browser. No-op until a host wires it. */
    var openUrl: (String) -> Unit = {}
    /** Ask the host for notification permission where it needs one. No-op by default. */
    var requestNotifications: () -> Unit = {}
    /** Unlock prompt. Defaults to unlocking immediately where no platform gate exists. */
    var unlock: () -> Unit = { locked = false }
    /** Turns a host-provided item into an attachment; null when unhosted. */
    var toAttachment: (Any) -> Attachment? = { null }
    /** Pick a date and time (epoch millis). No-op by default. */
    var pickDateTime: ((Long) -> Unit) -> Unit = {}
    var notificationsAllowed: () -> Boolean = { true }
    var canUnlock: () -> Boolean = { false }
    /** Update control — null where the app doesn't self-update. */
    var updates: UpdateControl? = null
    /** Graphics pacing hooks — null where the host doesn't provide them. */
    var graphicsMode: (() -> String)? = null
    var setGraphicsMode: (String) -> Unit = {}
    var smoothScroll: (() -> Boolean)? = null
    var setSmoothScroll: (Boolean) -> Unit = {}
    /** Restart the app; null where unsupported. */
    var restartApp: (() -> Unit)? = null
    /** Read a bundled asset, null if absent. */
    var readAsset: (String) -> String? = { null }
    var soundChanged: () -> Unit = {}
    /** Share an exported file. */
    var shareFile: (File, String) -> Unit = { _, _ -> }
    /** Save a file through the platform picker. */
    var saveFileAs: (File, String) -> Unit = { _, _ -> }
    /** Pick a text file to import. */
    var openTextFile: ((String) -> Unit) -> Unit = {}
    /** Print an HTML document. */
    var printHtml: (String, String) -> Unit = { _, _ -> }
    /** Hand off a calendar invitation to the system calendar. */
    var addToCalendar: (Invite) -> Unit = {}
    /** Read device contacts for address suggestions; reports whether access was granted. */
    var requestContacts: ((Boolean) -> Unit) -> Unit = { it(false) }
    var hasContacts: () -> Boolean = { false }
    var openBatterySettings: () -> Unit = {}
    /** Pick a notification sound: URI + display name. */
    var pickSound: (String?, (String?, String?) -> Unit) -> Unit = { _, cb -> cb(null, null) }
    /** Pick a sound file: URI + display name. */
    var pickSoundFile: ((String?, String?) -> Unit) -> Unit = { cb -> cb(null, null) }
    var ignoresBattery: () -> Boolean = { true }
    /** Cache directory for exports; defaults to java.io.tmpdir. */
    var cacheDir: () -> File = { File(System.getProperty("java.io.tmpdir") ?: "/tmp") }
    /** Open a compose screen in its own window. Null on platforms without windows. */
    var popOut: ((Screen.Compose) -> Unit)? = null
    /** Whether a draft is already open in its own window. */
    var draftInWindow: (String) -> Boolean = { false }

    /**
     * The window this one was opened from, else null. A closed child relays toasts and
     * pushes here.
     */
    var parent: AppState? = null

    /**
     * Called when popping past the root; non-null marks a child window.
     */
    var onEmpty: (() -> Unit)? = null
    var closed = false
        private set

    /**
     * This throws if the stack is empty. Since pop never removes the last entry, that happens only
     * when the initial list was empty.
     */
    val top: Screen get() = stack.last().screen
    /** Inbox at the root with only messages and composers above it. */
    val mailFlow: Boolean get() = stack.first().screen is Screen.Inbox &&
        stack.drop(1).all { it.screen is Screen.Message || it.screen is Screen.Compose }
    /** Wide layouts show the mail flow as a two-pane split when the setting is on. */
    val inSplit: Boolean get() = wide && settings.twoPane && mailFlow
    /** Tabletop posture with a message on top. */
    val tabletop: Boolean get() = fold.tabletop && top is Screen.Message

    /** Open a message from any list. In the split or tabletop view the reader is swapped
     *  in place instead of pushed. [userInitiated] gates mark-as-read. */
    fun openMessage(m: Message, userInitiated: Boolean = true) {
        // A draft returns before the mark-as-read step, so opening a draft never changes SEEN.
        if (repo.isDraftMessage(m)) {
            // A draft copy: resume editing it in the composer.
            scope.launch {
                // The composer is pushed only after the import succeeds, because the draft id is
                // needed to open it.
                repo.importDraft(m)
                    .onSuccess { push(Screen.Compose(draftId = it.id)) }
                    .onFailure { err(it.message ?: "Couldn't open this draft") }
            }
            return
        }
        if (userInitiated && settings.markReadOnOpen && m.unread)
            repo.setFlag(listOf(m.id), Flags.Flag.SEEN, true) { err(it) }
        // This must run before the reader is swapped. Otherwise the reply on top would be replaced
        // without its draft being saved.
        if ((inSplit || tabletop) && top is Screen.Compose) {
            // Save the open reply before the reader changes.
            compose?.saveAndClose()
        }
        if ((inSplit || tabletop) && top is Screen.Message) {
            // Swap the reader in place.
            closeOverlays()
            // A fresh key makes the swapped reader a new entry rather than an update of the old
            // one.
            stack[stack.lastIndex] = StackEntry(Screen.Message(m.id), nextKey++, animate = true)
        } else {
            push(Screen.Message(m.id))
        }
    }

    /** After archive/trash: open the next message in [listOrder] that isn't being removed,
     *  else the previous one; with none left, just pop back to the list. No-op unless [id]
     *  is the message actually open. */
    fun advanceFrom(id: String, removed: Collection<String> = listOf(id)) {
        // Only the open message triggers an advance, so archiving from the list or another pane
        // leaves navigation alone.
        if ((top as? Screen.Message)?.id != id) return
        val order = listOrder
        val i = order.indexOf(id)
        // For example, with order [a, b, c, d], id b and removed {b, c}, the next message is d.
        // With removed {b, c, d} it falls back to a. If id is not in the order, nothing is opened.
        val next = if (i >= 0)
            (order.drop(i + 1).firstOrNull { it !in removed }
                ?: order.take(i).lastOrNull { it !in removed })
        else null
        // The target is resolved before popping. A null from the repo just leaves the list
        // showing.
        val target = next?.let { repo.message(it) }
        // Popping first leaves the list on top, so the call below pushes a new reader instead of
        // swapping one.
        pop()
        // Passing false keeps auto-advance from marking the next message as read.
        target?.let { openMessage(it, userInitiated = false) }
    }

    /** Open a composer prefilled from a mailto: URI. */
    fun openMailto(uri: String) {
        if (repo.accounts.isEmpty()) {
            toast("Add an account first, then try again."); return
        }
        val m = Mailto.parse(uri)
        // Blank address fields become null so the composer gets no empty prefill.
        push(Screen.Compose(to = m.to.ifBlank { null }, cc = m.cc.ifBlank { null },
            bcc = m.bcc.ifBlank { null }, subject = m.subject, body = m.body))
    }

    // Appearance prefs, stored and persisted by the repo.
    var theme: ThemeMode get() = repo.theme; set(v) { repo.setTheme(v); repo.persistPrefs() }
    /**
     * Every set persists straight away, so no separate save step is needed.
     */
    var density: Density get() = repo.density; set(v) { repo.setDensity(v); repo.persistPrefs() }
    var font: UiFont get() = repo.font; set(v) { repo.setFont(v); repo.persistPrefs() }

    val settings: MailSettings get() = repo.settings
    fun set(f: (MailSettings) -> MailSettings) = repo.updateSettings(f)

    // ── Navigation ──────────────────────────────────────────────────────────

    val canPop get() = stack.size > 1

    /** Whether this window can open screens in their own windows. */
    val canPopOut: Boolean get() =
        parent == null && popOut != null

    /** Would [push]ing [s] open it in its own window? */
    fun opensInWindow(s: Screen): Boolean = s is Screen.Compose && parent == null &&
        popOut != null && (s.draftId?.let(draftInWindow) == true ||
        (settings.replyWindow && (s.mode != ComposeMode.New && s.replyTo != null ||
            s.draftId != null && repo.outgoing.firstOrNull { it.id == s.draftId }?.replyToId != null)))

    fun push(s: Screen) {
        when {
            // A closed child forwards to its parent.
            closed -> parent?.let { p ->
                if (s is Screen.Compose && p.popOut != null) p.popOut?.invoke(s) else p.push(s)
            }
            // Composers that qualify open in their own window and never touch this stack.
            s is Screen.Compose && opensInWindow(s) -> popOut?.invoke(s)
            else -> {
                closeOverlays()
                stack.add(StackEntry(s, nextKey++, animate = true))
            }
        }
    }
    /**
     * This expects a non-empty stack, because it overwrites the last entry.
     */
    fun replace(s: Screen) { closeOverlays(); stack[stack.lastIndex] = StackEntry(s, nextKey++, animate = false) }
    /** Replace the whole stack with [s]. */
    fun root(s: Screen) { closeOverlays(); stack.clear(); stack.add(StackEntry(s, nextKey++, animate = false)) }
    fun pop() {
        // The root entry is never removed. At the root, only a child window, one with onEmpty set,
        // closes itself.
        if (stack.size > 1) stack.removeAt(stack.lastIndex)
        else if (onEmpty != null && !closed) { closed = true; closeOverlays(); onEmpty?.invoke() }
    }

    /** Back chain closest to the top: sheet → drawer → stack. */
    fun back(): Boolean = when {
        // The innermost overlay is dismissed first. A false result means nothing was left to go
        // back from.
        sheet != null -> { sheet = null; true }
        drawerOpen -> { drawerOpen = false; true }
        stack.size > 1 -> { pop(); true }
        else -> false
    }

    // ── Overlays ────────────────────────────────────────────────────────────

    fun showSheet(s: Sheet) { sheet = s }
    fun closeSheet() { sheet = null }

    /** Navigation closes the sheet and the drawer. */
    private fun closeOverlays() { sheet = null; drawerOpen = false }

    /**
     * Show a toast after [delayMs], auto-dismissed after [durationMs]. A closed child
     * relays it to its parent.
     */
    fun toast(
        msg: String,
        undo: (() -> Unit)? = null,
        delayMs: Long = 0,
        durationMs: Long = 4_000,
        countdownTo: Long? = null,
        undoLabel: String = "Undo",
    ) {
        // A closed child shows nothing itself. Without a parent the toast is dropped.
        if (closed) {
            parent?.toast(msg, undo, delayMs, durationMs, countdownTo, undoLabel)
            return
        }
        // The older job must be cancelled, or its pending `toast = null` would clear the newer
        // toast early.
        toastJob?.cancel()
        toastJob = scope.launch {
            if (delayMs > 0) delay(delayMs)
            toast = Toast(
                msg, undo,
                countdownTo = countdownTo,
                undoLabel = undoLabel,
            )
            // The duration counts from when the toast appears. With delayMs 500 and durationMs
            // 4000, it shows from 0.5 s to 4.5 s after the call.
            delay(durationMs)
            toast = null
        }
    }
    /**
     * Cancelling first also stops a toast that is still in its delay from appearing later.
     */
    fun dismissToast() { toastJob?.cancel(); toast = null }

    // ── Helpers ─────────────────────────────────────────────────────────────

    fun launch(block: suspend CoroutineScope.() -> Unit) = scope.launch(block = block)

    /** Surface a failure as a longer-lived toast. */
    fun err(msg: String) = toast(msg, durationMs = 6_000)
}
