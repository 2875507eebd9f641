package app.lorlaro.mail

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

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
import kotlinx.coroutines.launch

@Stable
class AppState(
    private val scope: CoroutineScope,
    val repo: MailRepo,
    initial: List<Screen>,
) {
    /**
     * Each entry carries a unique key from nextKey, so a screen pushed twice still gets distinct
     * identities.
     */
    val stack = mutableStateListOf<StackEntry>()
    private var nextKey = 0L

    init {
        // Initial screens are added without the push animation flag.
        initial.forEach { stack.add(StackEntry(it, nextKey++, false)) }
    }

    /**
     * Safe only because the stack is never left empty: init is expected to get at least one screen
     * and pop keeps one.
     */
    val top: Screen get() = stack.last().screen
    val canPop: Boolean get() = stack.size > 1

    val settings: MailSettings get() = repo.settings
    fun set(f: (MailSettings) -> MailSettings) { repo.updateSettings(f) }

    var theme: ThemeMode
        get() = repo.theme
        set(v) { repo.theme = v; repo.persistPrefs() }

    var density: Density
        get() = repo.density
        set(v) { repo.density = v; repo.persistPrefs() }

    var font: UiFont
        get() = repo.font
        set(v) { repo.font = v; repo.persistPrefs() }

    var sheet: Sheet? by mutableStateOf(null)
        private set
    var drawerOpen by mutableStateOf(false)
    var toast: Toast? by mutableStateOf(null)
        internal set
    var inboxFilter: String? by mutableStateOf(null)
    var locked by mutableStateOf(false)
    var wide by mutableStateOf(false)

    /**
     * The fold's posture, kept separate from [wide]: [wide] is about the window's
     * width, [fold] about the hinge.
     */
    var fold: FoldState by mutableStateOf(FoldState())

    var readerFull by mutableStateOf(false)

    /**
     * True when the user has asked the platform to reduce motion.
     */
    var reduceMotion: Boolean = false

    /**
     * The on-screen message order an inbox is showing, so [advanceFrom] can move
     * to the right neighbour.
     */
    var listOrder: List<String> = emptyList()

    var dropPermission: (Any) -> Unit = {}

    private var toastJob: Job? = null

    /**
     * Per-inbox LazyListState cache, keyed by the Inbox screen.
     */
    private val listStates = HashMap<Screen.Inbox, LazyListState>()

    /**
     * The tab each inbox screen is showing.
     */
    val inboxTabs = mutableStateMapOf<Screen.Inbox, String>()

    /**
     * The live compose session, registered by the host. Null when nothing is
     * composing.
     */
    var compose: ComposeBridge? = null

    /** An inbox whose top is followed only by messages or compose screens. */
    val mailFlow: Boolean
        get() = stack.first().screen is Screen.Inbox &&
            stack.drop(1).all { it.screen is Screen.Message || it.screen is Screen.Compose }

    /**
     * Two-pane layout needs a wide window, the setting on, and a stack made only of inbox,
     * messages and compose.
     */
    val inSplit: Boolean get() = wide && settings.twoPane && mailFlow

    /**
     * Tabletop layout applies only while a message is on top.
     */
    val tabletop: Boolean get() = fold.tabletop && top is Screen.Message

    // Platform glue filled in by the host.
    var pickFiles: ((List<Any>) -> Unit) -> Unit = {}
    var pickImages: ((List<Any>) -> Unit) -> Unit = {}
    var openFile: (java.io.File, String) -> Unit = { _, _ -> }
    var shareText: (String) -> Unit = {}
    var openUrl: (String) -> Unit = {}
    var requestNotifications: () -> Unit = {}
    /**
     * By default unlocking just clears the lock flag.
     */
    var unlock: () -> Unit = { locked = false }

    /**
     * Bridges a platform picker pick into our data layer.
     */
    var toAttachment: (Any?) -> Attachment = AppStateToAttachmentClosure

    /**
     * Launches the platform date-time picker and reports the chosen epoch millis.
     * Inert by default.
     */
    var pickDateTime: ((Long) -> Unit) -> Unit = {}

    /**
     * Whether the platform will actually show this app's notifications.
     */
    var notificationsAllowed: () -> Boolean = { true }

    /**
     * Whether the platform offers an unlock gate.
     */
    var canUnlock: () -> Boolean = { false }

    /**
     * Update control, or null on builds without one.
     */
    var updates: UpdateControl? = null

    /** The renderer mode, or null on platforms with no second renderer to offer. */
    var graphicsMode: (() -> String)? = null

    var setGraphicsMode: (String) -> Unit = {}

    /** Whether to animate scrolls or jump. Null where there is nothing to switch. */
    var smoothScroll: (() -> Boolean)? = null

    var setSmoothScroll: (Boolean) -> Unit = {}

    /** Restarts the app. Null on a platform that has nothing to restart. */
    var restartApp: (() -> Unit)? = null

    /** Reads a file off the bundle. */
    var readAsset: (String) -> String = AppStateReadAssetClosure

    /** Called when the notification sound has changed. */
    var soundChanged: () -> Unit = {}

    /** Hands a file to the platform share sheet. */
    var shareFile: (java.io.File, String) -> Unit = { _, _ -> }

    /** Pick a file name + location and copy the attachment's bytes to it. */
    var saveFileAs: (java.io.File, String) -> Unit = { _, _ -> }

    /** Pick a single text file, hand its contents back. Inert by default. */
    var openTextFile: ((String?) -> Unit) -> Unit = {}

    /** Hands HTML to the platform print service. */
    var printHtml: (String, String) -> Unit = { _, _ -> }

    /** Hand an invite to the calendar app. */
    var addToCalendar: (Invite) -> Unit = {}

    /** Ask for read access to contacts and report whether it was granted. */
    var requestContacts: ((Boolean) -> Unit) -> Unit = { it(false) }

    var hasContacts: () -> Boolean = { false }

    /** Open this app's battery settings. */
    var openBatterySettings: () -> Unit = {}

    /** Let the user pick a notification sound and report the choice back; nulls
     *  when nothing was picked. */
    var pickSound: (kind: String?, onRingtone: (String?, String?) -> Unit) -> Unit =
        { _, cb -> cb(null, null) }

    /** Pick a sound from a file and report the choice back. */
    var pickSoundFile: (((String?, String?) -> Unit)) -> Unit = { cb -> cb(null, null) }

    /** Whether the app is exempt from battery optimisation. */
    var ignoresBattery: () -> Boolean = { true }

    /** The platform's cache directory. */
    var cacheDir: () -> java.io.File = {
        java.io.File(System.getProperty("java.io.tmpdir") ?: "/tmp")
    }

    /** Replace the top screen in place (no push animation). */
    fun replace(s: Screen) { closeOverlays(); stack[stack.lastIndex] = StackEntry(s, nextKey++, false) }
    fun push(s: Screen) { closeOverlays(); stack.add(StackEntry(s, nextKey++, true)) }
    /**
     * Clears the whole stack, so any inbox list state cached for earlier screens stays in
     * listStates.
     */
    fun root(s: Screen) { closeOverlays(); stack.clear(); stack.add(StackEntry(s, nextKey++, false)) }
    /**
     * Never removes the last entry; the stack always keeps at least one screen.
     */
    fun pop() { if (stack.size > 1) stack.removeAt(stack.lastIndex) }
    /** Returns true if there was something to go back to. */
    fun back(): Boolean = when {
        // Back closes the sheet first, then the drawer, and pops a screen only when neither is
        // open.
        sheet != null -> { sheet = null; true }
        drawerOpen -> { drawerOpen = false; true }
        stack.size > 1 -> { pop(); true }
        else -> false
    }

    /**
     * The same Inbox screen value always returns the same LazyListState, so scroll position
     * survives leaving and coming back.
     */
    fun listState(s: Screen.Inbox): LazyListState = listStates.getOrPut(s) { LazyListState() }

    /**
     * Open a message. In a split or tabletop posture it replaces the message on
     * top instead of pushing a screen; otherwise it pushes the reader.
     */
    fun openMessage(m: Message) {
        // A draft is a message being written, not a conversation being read:
        // pull it into a local draft and open it in compose.
        if (repo.isDraftMessage(m)) {
            // The draft import is asynchronous, so the compose screen is pushed only once it
            // succeeds; a failure surfaces as an error toast.
            scope.launch {
                repo.importDraft(m)
                    .onSuccess { push(Screen.Compose(draftId = it.id)) }
                    .onFailure { err(it.message ?: "Couldn't open this draft") }
            }
            // Drafts skip the mark-read step and the split handling below.
            return
        }
        // Honour the "mark as read on open" setting, only for messages still unread.
        if (settings.markReadOnOpen && m.unread) repo.setFlag(listOf(m.id), Flags.Flag.SEEN, true) { err(it) }
        // In a split, an open compose is saved first and a message on top is
        // replaced in place.
        if (inSplit || tabletop) {
            // The draft is saved before the top is checked again; the top may still be Compose
            // afterwards, in which case a reader is pushed above it.
            if (top is Screen.Compose) compose?.saveAndClose()
            // Keeps the push animation flag true while replacing in place, so the stack depth
            // stays the same in split or tabletop posture.
            if (top is Screen.Message) { closeOverlays(); stack[stack.lastIndex] = StackEntry(Screen.Message(m.id), nextKey++, true); return }
        }
        push(Screen.Message(m.id))
    }

    /**
     * Leaves the message [id] if it is on top and opens its neighbour in
     * [listOrder] that is not in [removed]: the next one, else the previous one.
     */
    fun advanceFrom(id: String, removed: Collection<String> = listOf(id)) {
        // Only acts when this exact message is the one on top; a stale callback for a message
        // already left does nothing.
        if ((top as? Screen.Message)?.id != id) return
        val order = listOrder
        val i = order.indexOf(id)
        val next = if (i >= 0) {
            // Searches forward first, then backward from just before the message; e.g. order
            // [a,b,c] leaving c with removed=[c] opens b.
            order.drop(i + 1).firstOrNull { it !in removed }
                ?: order.take(i).lastOrNull { it !in removed }
        } else null
        val msg = next?.let { repo.message(it) }
        // The pop runs before openMessage so the neighbour lands where the old reader was, not on
        // top of it.
        pop()
        if (msg != null) openMessage(msg)
    }

    fun showSheet(s: Sheet) { sheet = s }
    fun closeSheet() { sheet = null }

    /** Open a mailto:/deep link in a new draft. */
    fun openMailto(uri: String) {
        // With no account there is nothing to send from, so the link is refused with a toast
        // instead of opening compose.
        if (repo.accounts.isEmpty()) { toast("Add an account first, then try again."); return }
        val p = Mailto.parse(uri)
        // Blank recipient fields become null so compose treats them as absent rather than empty.
        push(Screen.Compose(
            to = p.to.ifBlank { null }, cc = p.cc.ifBlank { null },
            bcc = p.bcc.ifBlank { null }, subject = p.subject, body = p.body,
        ))
    }

    /**
     * Every navigation change closes the sheet and drawer so they never sit over a different
     * screen.
     */
    private fun closeOverlays() { sheet = null; drawerOpen = false }

    /**
     * Show a transient message, with an optional undo action, replacing any
     * toast still showing.
     */
    fun toast(
        msg: String,
        undo: (() -> Unit)? = null,
        delayMs: Long = 0L,
        durationMs: Long = 4000,
        countdownTo: Long? = null,
        undoLabel: String = "Undo",
    ) {
        // Cancelling the previous job first means only one toast timer runs; a new toast replaces
        // the old one.
        toastJob?.cancel()
        toastJob = scope.launch(
            block = AppStateToastClosure4(delayMs, this, msg, undo, countdownTo, undoLabel, durationMs)
        )
    }

    /**
     * Cancels the timer too, so a pending delayed toast cannot appear after being dismissed.
     */
    fun dismissToast() { toastJob?.cancel(); toast = null }

    /** Fire-and-forget coroutine for UI actions (the scope is private). */
    fun launch(block: suspend CoroutineScope.() -> Unit): Job =
        scope.launch(block = block)

    /**
     * Errors stay up longer than the 4000 ms default toast.
     */
    fun err(msg: String) = toast(msg, durationMs = 6000)
}
