package app.lorlaro.mail.ui

import androidx.compose.runtime.Stable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.ComposeMode
import app.lorlaro.mail.Screen
import app.lorlaro.mail.Sheet
import app.lorlaro.mail.data.FolderRole
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.data.Message
import javax.mail.Flags

/**
 * The desktop window's mail operations, shared by every pane, so the gated
 * destructives (confirm setting, undo) and the multi-select targeting can't
 * drift between panes.
 */
@Stable
internal class DeskOps(val app: AppState, val st: DeskState) {
    private val repo: MailRepo get() = app.repo

    /** The ids an action targets: the selection when one exists, else the one
     *  message given. */
    fun targets(openId: String?): List<String> =
        if (st.sel.isNotEmpty()) st.sel.toList() else listOfNotNull(openId)

    /** Archive or trash -- gated by the confirm-delete setting. */
    fun remove(ids: List<String>, trash: Boolean) {
        if (ids.isEmpty()) return
        fun doIt() {
            // Move on from the open message when it is one of those removed.
            (app.top as? Screen.Message)?.id?.takeIf { it in ids }?.let { app.advanceFrom(it, ids) }
            val undo = repo.moveWithUndo(ids, if (trash) FolderRole.Trash else FolderRole.Archive) { app.err(it) }
            // The selection is spent once acted on, so the next action falls back to the open
            // message.
            st.sel.clear()
            val n = if (ids.size > 1)
                "${ids.size} " + (if (trash) "deleted" else "archived")
            else if (trash) "Moved to Trash" else "Archived"
            app.toast(n, undo)
        }
        // Only trashing asks first; archiving always runs at once.
        if (trash && app.settings.confirmDelete)
            app.showSheet(
                Sheet.Confirm(
                    "Delete " + (if (ids.size > 1) "${ids.size} messages" else "message") + "?",
                    "They'll be moved to Trash.",
                    "Delete"
                ) { doIt() }
            )
        else doIt()
    }

    /** Read/unread: null toggles (any unread marks all read, otherwise unread). */
    fun read(ids: List<String>, value: Boolean? = null) {
        if (ids.isEmpty()) return
        // true marks read: with one of three unread, all three become read; with none unread, all
        // become unread. Unknown ids count as read.
        val v = value ?: ids.any { repo.message(it)?.unread == true }
        repo.setFlag(ids, Flags.Flag.SEEN, v) { app.err(it) }
    }

    fun flag(ids: List<String>) {
        if (ids.isEmpty()) return
        // Any unflagged message flags all; only when every known one is flagged are they all
        // unflagged.
        val v = ids.any { repo.message(it)?.flagged == false }
        repo.setFlag(ids, Flags.Flag.FLAGGED, v) { app.err(it) }
    }

    fun move(ids: List<String>) { if (ids.isNotEmpty()) app.showSheet(Sheet.Move(ids)) }

    fun snooze(ids: List<String>) { if (ids.isNotEmpty()) app.showSheet(Sheet.Snooze(ids)) }

    fun reply(id: String?, mode: ComposeMode) {
        // A null or unknown id does nothing.
        val m = id?.let(repo::message) ?: return
        val screen = Screen.Compose(mode, messageId = m.id, accountId = m.accountId)
        // A compose on top is saved and closed unless the new one opens in a window.
        if (app.top is Screen.Compose && !app.opensInWindow(screen)) app.compose?.saveAndClose()
        app.push(screen)
    }

    /** New message on the given account. */
    fun compose(accountId: String?) {
        if (repo.accounts.isEmpty()) return
        if (app.top is Screen.Compose) app.compose?.saveAndClose()
        app.push(Screen.Compose(accountId = accountId))
    }

    /** Opens a message -- but not over a compose unless mail flow is on. */
    fun open(m: Message) {
        st.sel.clear()
        st.anchor = m.id
        // Selection and anchor are reset even when the open is blocked.
        if (app.top is Screen.Compose && !app.mailFlow) return
        app.openMessage(m)
    }
}
