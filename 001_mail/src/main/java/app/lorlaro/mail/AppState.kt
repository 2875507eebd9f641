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
import app.lorlaro.mail.data.Backup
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
     * Each entry carries a unique key from nextKey, so a screen pushed twice still gets distinct
     * identities.
     */
    private var nextKey = 0L
    val stack = mutableStateListOf<StackEntry>().apply {
        // Entries passed in at construction start without an enter animation.
        // Initial screens are added without the push animation flag.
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
    /*
     * The fold's posture, kept separate from [wide]: [wide] is about the window's
     * width, [fold] about the hinge.
     */
    /** Current fold posture of the device. */
    var fold by mutableStateOf(FoldState())
    /** Reader expanded across the work area. */
    var readerFull by mutableStateOf(false)
    /*
     * True when the user has asked the platform to reduce motion.
     */
    /** Effective reduce-motion preference. */
    var reduceMotion = false
    /*
     * The on-screen message order an inbox is showing, so [advanceFrom] can move
     * to the right neighbour.
     */
    /** Message ids of the open list in on-screen order — [advanceFrom] steps through it. */
    var listOrder: List<String> = emptyList()
    /** Grants access to dropped items before they are handled. No-op by default. */
    var dropPermission: (Any) -> Unit = {}
    /*
     * Per-inbox LazyListState cache, keyed by the Inbox screen.
     */
    /** Scroll positions per inbox screen, held here so they survive navigation. */
    private val listStates = HashMap<Screen.Inbox, LazyListState>()
    /*
     * The tab each inbox screen is showing.
     */
    /** Last-open secondary tab per inbox screen. */
    val inboxTabs = mutableStateMapOf<Screen.Inbox, String>()
    /**
     * Each state is created on first use and kept for the lifetime of this object.
     * The same Inbox screen value always returns the same LazyListState, so scroll position
     * survives leaving and coming back.
     */
    fun listState(s: Screen.Inbox): LazyListState = listStates.getOrPut(s) { LazyListState() }

    private var toastJob: Job? = null

    /**
     * The composer's draft writeback, registered while a composer is open. [openMessage]
     * calls `saveAndClose` before swapping the reader over an open reply.
     * The live compose session, registered by the host. Null when nothing is
     * composing.
     */
    var compose: ComposeBridge? = null

    // Platform glue filled in by the host.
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
    /*
     * By default unlocking just clears the lock flag.
     */
    /** Unlock prompt. Defaults to unlocking immediately where no platform gate exists. */
    var unlock: () -> Unit = { locked = false }
    /*
     * Bridges a platform picker pick into our data layer.
     */
    /** Turns a host-provided item into an attachment; null when unhosted. */
    var toAttachment: (Any) -> Attachment? = NoAttachment
    /*
     * Launches the platform date-time picker and reports the chosen epoch millis.
     * Inert by default.
     */
    /** Pick a date and time (epoch millis). No-op by default. */
    var pickDateTime: ((Long) -> Unit) -> Unit = {}
    /**
     * Whether the platform will actually show this app's notifications.
     */
    var notificationsAllowed: () -> Boolean = { true }
    /**
     * Whether the platform offers an unlock gate.
     */
    var canUnlock: () -> Boolean = { false }
    /*
     * Update control, or null on builds without one.
     */
    /** Update control — null where the app doesn't self-update. */
    var updates: UpdateControl? = null
    /** The renderer mode, or null on platforms with no second renderer to offer. */
    /** Graphics pacing hooks — null where the host doesn't provide them. */
    var graphicsMode: (() -> String)? = null
    var setGraphicsMode: (String) -> Unit = {}
    /** Whether to animate scrolls or jump. Null where there is nothing to switch. */
    var smoothScroll: (() -> Boolean)? = null
    var setSmoothScroll: (Boolean) -> Unit = {}
    /** Restarts the app. Null on a platform that has nothing to restart. */
    /** Restart the app; null where unsupported. */
    var restartApp: (() -> Unit)? = null
    /** Reads a file off the bundle. */
    /** Read a bundled asset, null if absent. */
    var readAsset: (String) -> String? = NoAsset
    /** Called when the notification sound has changed. */
    var soundChanged: () -> Unit = {}
    /** Hands a file to the platform share sheet. */
    /** Share an exported file. */
    var shareFile: (File, String) -> Unit = { _, _ -> }
    /** Pick a file name + location and copy the attachment's bytes to it. */
    /** Save a file through the platform picker. */
    var saveFileAs: (File, String) -> Unit = { _, _ -> }
    /** Pick a single text file, hand its contents back. Inert by default. */
    /** Pick a text file to import. */
    var openTextFile: ((String) -> Unit) -> Unit = {}
    /** Hands HTML to the platform print service. */
    /** Print an HTML document. */
    var printHtml: (String, String) -> Unit = { _, _ -> }
    /** Hand an invite to the calendar app. */
    /** Hand off a calendar invitation to the system calendar. */
    var addToCalendar: (Invite) -> Unit = {}
    /** Ask for read access to contacts and report whether it was granted. */
    /** Read device contacts for address suggestions; reports whether access was granted. */
    var requestContacts: ((Boolean) -> Unit) -> Unit = { it(false) }
    var hasContacts: () -> Boolean = { false }
    /** Open this app's battery settings. */
    var openBatterySettings: () -> Unit = {}
    /** Pick a notification sound: URI + display name. */
    /** Let the user pick a notification sound and report the choice back; nulls
     *  when nothing was picked. */
    var pickSound: (kind: String?, onRingtone: (String?, String?) -> Unit) -> Unit =
        { _, cb -> cb(null, null) }
    /** Pick a sound from a file and report the choice back. */
    /** Pick a sound file: URI + display name. */
    var pickSoundFile: ((String?, String?) -> Unit) -> Unit = { cb -> cb(null, null) }
    /** Whether the app is exempt from battery optimisation. */
    var ignoresBattery: () -> Boolean = { true }
    /** The platform's cache directory. */
    /** Cache directory for exports; defaults to java.io.tmpdir. */
    var cacheDir: () -> java.io.File = {
        java.io.File(System.getProperty("java.io.tmpdir") ?: "/tmp")
    }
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
     * Safe only because the stack is never left empty: init is expected to get at least one screen
     * and pop keeps one.
     */
    val top: Screen get() = stack.last().screen
    /** An inbox whose top is followed only by messages or compose screens. */
    /** Inbox at the root with only messages and composers above it. */
    val mailFlow: Boolean
        get() = stack.first().screen is Screen.Inbox &&
        stack.drop(1).all { it.screen is Screen.Message || it.screen is Screen.Compose }
    /*
     * Two-pane layout needs a wide window, the setting on, and a stack made only of inbox,
     * messages and compose.
     */
    /** Wide layouts show the mail flow as a two-pane split when the setting is on. */
    val inSplit: Boolean get() = wide && settings.twoPane && mailFlow
    /*
     * Tabletop layout applies only while a message is on top.
     */
    /** Tabletop posture with a message on top. */
    val tabletop: Boolean get() = fold.tabletop && top is Screen.Message

    /*
     * Open a message. In a split or tabletop posture it replaces the message on
     * top instead of pushing a screen; otherwise it pushes the reader.
     */
    /** Open a message from any list. In the split or tabletop view the reader is swapped
     *  in place instead of pushed. [userInitiated] gates mark-as-read. */
    fun openMessage(m: Message, userInitiated: Boolean = true) {
        // A draft returns before the mark-as-read step, so opening a draft never changes SEEN.
        // A draft is a message being written, not a conversation being read:
        // pull it into a local draft and open it in compose.
        if (repo.isDraftMessage(m)) {
            // A draft copy: resume editing it in the composer.
            scope.launch {
                // The composer is pushed only after the import succeeds, because the draft id is
                // needed to open it.
                // The draft import is asynchronous, so the compose screen is pushed only once it
                // succeeds; a failure surfaces as an error toast.
                repo.importDraft(m)
                    .onSuccess { push(Screen.Compose(draftId = it.id)) }
                    .onFailure { err(it.message ?: "Couldn't open this draft") }
            }
            // Drafts skip the mark-read step and the split handling below.
            return
        }
        // Honour the "mark as read on open" setting, only for messages still unread.
        if (userInitiated && settings.markReadOnOpen && m.unread)
            repo.setFlag(listOf(m.id), Flags.Flag.SEEN, true) { err(it) }
        // This must run before the reader is swapped. Otherwise the reply on top would be replaced
        // without its draft being saved.
        // In a split, an open compose is saved first and a message on top is
        // replaced in place.
        if ((inSplit || tabletop) && top is Screen.Compose) {
            // Save the open reply before the reader changes.
            // The draft is saved before the top is checked again; the top may still be Compose
            // afterwards, in which case a reader is pushed above it.
            compose?.saveAndClose()
        }
        if ((inSplit || tabletop) && top is Screen.Message) {
            // Swap the reader in place.
            // Keeps the push animation flag true while replacing in place, so the stack depth
            // stays the same in split or tabletop posture.
            closeOverlays()
            // A fresh key makes the swapped reader a new entry rather than an update of the old
            // one.
            stack[stack.lastIndex] = StackEntry(Screen.Message(m.id), nextKey++, animate = true)
        } else {
            push(Screen.Message(m.id))
        }
    }

    /*
     * Leaves the message [id] if it is on top and opens its neighbour in
     * [listOrder] that is not in [removed]: the next one, else the previous one.
     */
    /** After archive/trash: open the next message in [listOrder] that isn't being removed,
     *  else the previous one; with none left, just pop back to the list. No-op unless [id]
     *  is the message actually open. */
    fun advanceFrom(id: String, removed: Collection<String> = listOf(id)) {
        // Only the open message triggers an advance, so archiving from the list or another pane
        // leaves navigation alone.
        // Only acts when this exact message is the one on top; a stale callback for a message
        // already left does nothing.
        if ((top as? Screen.Message)?.id != id) return
        val order = listOrder
        val i = order.indexOf(id)
        // For example, with order [a, b, c, d], id b and removed {b, c}, the next message is d.
        // With removed {b, c, d} it falls back to a. If id is not in the order, nothing is opened.
        // Searches forward first, then backward from just before the message; e.g. order
        // [a,b,c] leaving c with removed=[c] opens b.
        val next = if (i >= 0)
            (order.drop(i + 1).firstOrNull { it !in removed }
                ?: order.take(i).lastOrNull { it !in removed })
        else null
        // The target is resolved before popping. A null from the repo just leaves the list
        // showing.
        val target = next?.let { repo.message(it) }
        // Popping first leaves the list on top, so the call below pushes a new reader instead of
        // swapping one.
        // The pop runs before openMessage so the neighbour lands where the old reader was, not on
        // top of it.
        pop()
        // Passing false keeps auto-advance from marking the next message as read.
        target?.let { openMessage(it, userInitiated = false) }
    }

    /** Open a mailto:/deep link in a new draft. */
    /** Open a composer prefilled from a mailto: URI. */
    fun openMailto(uri: String) {
        // With no account there is nothing to send from, so the link is refused with a toast
        // instead of opening compose.
        if (repo.accounts.isEmpty()) { toast("Add an account first, then try again."); return }
        val p = Mailto.parse(uri)
        // Blank recipient fields become null so compose treats them as absent rather than empty.
        // Blank address fields become null so the composer gets no empty prefill.
        push(Screen.Compose(
            to = p.to.ifBlank { null }, cc = p.cc.ifBlank { null },
            bcc = p.bcc.ifBlank { null }, subject = p.subject, body = p.body,
        ))
    }

    // Appearance prefs, stored and persisted by the repo.
    var theme: ThemeMode
        get() = repo.theme
        set(v) { repo.theme = v; repo.persistPrefs() }

    /**
     * Every set persists straight away, so no separate save step is needed.
     */
    var density: Density
        get() = repo.density
        set(v) { repo.density = v; repo.persistPrefs() }

    var font: UiFont
        get() = repo.font
        set(v) { repo.font = v; repo.persistPrefs() }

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
        // A Compose names its draft from the start, so going back to it from a page opened over it finds the draft kept.
        if (s is Screen.Compose && s.draftId == null) return push(s.copy(draftId = java.util.UUID.randomUUID().toString()))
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
    /** Replace the top screen in place (no push animation). */
    fun replace(s: Screen) { closeOverlays(); stack[stack.lastIndex] = StackEntry(s, nextKey++, animate = false) }
    /*
     * Clears the whole stack, so any inbox list state cached for earlier screens stays in
     * listStates.
     */
    /** Replace the whole stack with [s]. */
    fun root(s: Screen) { closeOverlays(); stack.clear(); stack.add(StackEntry(s, nextKey++, animate = false)) }
    /**
     * Never removes the last entry; the stack always keeps at least one screen.
     */
    fun pop() {
        // The root entry is never removed. At the root, only a child window, one with onEmpty set,
        // closes itself.
        if (stack.size > 1) stack.removeAt(stack.lastIndex)
        else if (onEmpty != null && !closed) { closed = true; closeOverlays(); onEmpty?.invoke() }
    }

    /** Returns true if there was something to go back to. */
    /** Back chain closest to the top: sheet → drawer → stack. */
    fun back(): Boolean = when {
        // The innermost overlay is dismissed first. A false result means nothing was left to go
        // back from.
        // Back closes the sheet first, then the drawer, and pops a screen only when neither is
        // open.
        sheet != null -> { sheet = null; true }
        drawerOpen -> { drawerOpen = false; true }
        stack.size > 1 -> { pop(); true }
        else -> false
    }

    // ── Overlays ────────────────────────────────────────────────────────────

    fun showSheet(s: Sheet) { sheet = s }
    fun closeSheet() { sheet = null }

    /*
     * Every navigation change closes the sheet and drawer so they never sit over a different
     * screen.
     */
    /** Navigation closes the sheet and the drawer. */
    private fun closeOverlays() { sheet = null; drawerOpen = false }

    /**
     * Show a toast after [delayMs], auto-dismissed after [durationMs]. A closed child
     * relays it to its parent.
     * Show a transient message, with an optional undo action, replacing any
     * toast still showing.
     */
    /** A toast that shows after [dur] ms, as the other part's callers name the delay. */
    fun toast(msg: String, dur: Long) = toast(msg, delayMs = dur)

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
        // Cancelling the previous job first means only one toast timer runs; a new toast replaces
        // the old one.
        toastJob?.cancel()
        // The duration counts from when the toast appears. With delayMs 500 and durationMs
        // 4000, it shows from 0.5 s to 4.5 s after the call.
        toastJob = scope.launch(
            block = TimedToast(delayMs, this, msg, undo, countdownTo, undoLabel, durationMs)
        )
    }
    /**
     * Cancelling first also stops a toast that is still in its delay from appearing later.
     * Cancels the timer too, so a pending delayed toast cannot appear after being dismissed.
     */
    fun dismissToast() { toastJob?.cancel(); toast = null }

    // ── Helpers ─────────────────────────────────────────────────────────────

    /** Fire-and-forget coroutine for UI actions (the scope is private). */
    fun launch(block: suspend CoroutineScope.() -> Unit): Job =
        scope.launch(block = block)

    /*
     * Errors stay up longer than the 4000 ms default toast.
     */
    /** Surface a failure as a longer-lived toast. */
    fun err(msg: String) = toast(msg, durationMs = 6_000)

    /** Ask for one line of text in a [Sheet.TextInput]; [kind] is the keyboard ("text",
     *  "password", "number", "email"); [onSave] gets what was typed. The other part's callers
     *  name the keyboard [inputType] and the callback [ok] or [onConfirm]; their [icon],
     *  [confirmLabel] and [uri] are not shown. */
    fun editText(
        title: String,
        hint: String = "",
        initial: String = "",
        placeholder: String = "",
        kind: String = "text",
        icon: String? = null, confirmLabel: String? = null, uri: String? = null, inputType: String? = null,
        ok: ((String) -> Unit)? = null, onConfirm: ((String) -> Unit)? = null,
        onSave: ((String) -> Unit)? = null,
    ) = showSheet(Sheet.TextInput(title, hint, initial, placeholder = placeholder, keyboard = inputType ?: kind,
        onSave = onSave ?: ok ?: onConfirm ?: {}))

    /** Go to [s]: an inbox becomes the new root, any other screen is pushed. */
    fun go(s: Screen) = if (s is Screen.Inbox) root(s) else push(s)

    /** A mailbox picked in the drawer: close the drawer and show it. */
    fun drawerGo(box: Screen.Inbox) { drawerOpen = false; go(box) }

    /** A link from a message or a screen: mailto: opens a draft, anything else the browser. */
    fun openLink(uri: String) = if (uri.startsWith("mailto:", true)) openMailto(uri) else openUrl(uri)

    /** Pick a backup file, ask for its passphrase when it is encrypted, and restore it in [scope]. */
    fun restoreFromFile(scope: CoroutineScope) = openTextFile { text ->
        val restore = { pass: String? ->
            scope.launch {
                runCatching { withContext(Dispatchers.Default) { Backup.read(text, pass) } }
                    .onSuccess { c -> toast("Restored ${repo.restore(c).accounts} account(s).") }
                    .onFailure { err(it.message ?: "Couldn't restore this backup.") }
            }
        }
        if (Backup.isEncrypted(text)) editText("Passphrase", "The one chosen for this backup", "", kind = "password") { restore(it) }
        else restore(null)
    }
}
