package app.lorlaro.mail.ui

import androidx.compose.runtime.Stable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.ComposeMode
import app.lorlaro.mail.Screen
import app.lorlaro.mail.Sheet
import app.lorlaro.mail.data.FolderRole
import app.lorlaro.mail.data.Message
import javax.mail.Flags

/**
 * Everything you can *do* in the list/open shell: act on the selection or the opened
 * message, remove/move/flag/snooze, reply, and start a compose. Backed by [DeskState]
 * (selection) and [AppState] (navigation/sheets/toast).
 *
 * The desktop window's mail operations, shared by every pane, so the gated
 * destructives (confirm setting, undo) and the multi-select targeting can't
 * drift between panes.
 */
@Stable
internal class DeskOps(
    val app: AppState,
    val st: DeskState,
) {
    /**
     * Read through app each time, so a replaced repo is picked up.
     */
    private val repo get() = app.repo

    /** The ids an action targets: the selection when one exists, else the one
     *  message given. */
    fun targets(openId: String?): List<String> =
        if (st.sel.isNotEmpty()) st.sel.toList() else listOfNotNull(openId)

    /** Archive or trash [ids] with an undo toast; trashing can be gated by a confirm. */
    fun remove(ids: List<String>, trash: Boolean) {
        // An empty list would show a "0 archived" toast or an empty confirm.
        if (ids.isEmpty()) return
        // Deferred so the confirm sheet can run the same steps later; nothing moves until
        // confirmed.
        val doIt = {
            // Move on from the open message when it is one of those removed.
            val openId = (app.top as? Screen.Message)?.id
            if (openId != null && openId in ids) app.advanceFrom(openId, ids)
            val undo = repo.moveWithUndo(ids, if (trash) FolderRole.Trash else FolderRole.Archive, onError = app::err)
            // The selection is spent once acted on, so the next action falls back to the open
            // message.
            st.sel.clear()
            app.toast(
                if (ids.size > 1) "${ids.size} ${if (trash) "deleted" else "archived"}"
                else if (trash) "Moved to Trash" else "Archived",
                undo = undo,
            )
        }
        // Only trash asks first; archive always runs at once.
        if (trash && app.settings.confirmDelete) {
            app.showSheet(
                Sheet.Confirm(
                    title = "Delete ${if (ids.size > 1) "${ids.size} messages" else "message"}?",
                    body = "They'll be moved to Trash.",
                    action = "Delete",
                    onConfirm = { doIt() },
                ),
            )
        } else doIt()
    }

    /** Toggle read/unread. [value] forces a state; null marks read if any message is unread. */
    fun read(ids: List<String>, value: Boolean? = null) {
        if (ids.isEmpty()) return
        // Mixed read states resolve to read: one unread message makes the whole batch become read,
        // so a second toggle marks all unread.
        // true marks read: with one of three unread, all three become read; with none unread, all
        // become unread. Unknown ids count as read.
        val v = value ?: ids.any { repo.message(it)?.unread == true }
        repo.setFlag(ids, Flags.Flag.SEEN, v, onError = app::err)
    }

    /** Toggle the flagged (star) state. */
    fun flag(ids: List<String>) {
        if (ids.isEmpty()) return
        // Same rule for stars: if any message is unstarred, all get starred; only an all-starred
        // batch is cleared.
        // Any unflagged message flags all; only when every known one is flagged are they all
        // unflagged.
        val v = ids.any { repo.message(it)?.flagged == false }
        repo.setFlag(ids, Flags.Flag.FLAGGED, v, onError = app::err)
    }

    fun move(ids: List<String>) {
        if (ids.isNotEmpty()) app.showSheet(Sheet.Move(ids))
    }

    fun snooze(ids: List<String>) {
        if (ids.isNotEmpty()) app.showSheet(Sheet.Snooze(ids))
    }

    /** Open a reply/reply-all/forward of [id] in its own mail account. */
    fun reply(id: String?, mode: ComposeMode) {
        // A null id or a message no longer in the repo opens nothing.
        val m = id?.let { repo.message(it) } ?: return
        val screen = Screen.Compose(mode, replyTo = m.id, from = m.accountId)
        // Same single-compose guard as [compose]: seal a live draft first.
        // A compose on top is saved and closed unless the new one opens in a window.
        if (app.top is Screen.Compose && !app.opensInWindow(screen)) app.compose?.saveAndClose()
        app.push(screen)
    }

    /** Start a blank compose sent from [accountId]. */
    fun compose(accountId: String?) {
        // No accounts, nothing to send from.
        if (repo.accounts.isEmpty()) return
        // One live compose at a time: save an open draft before pushing its replacement.
        if (app.top is Screen.Compose) app.compose?.saveAndClose()
        app.push(Screen.Compose(from = accountId))
    }

    /** Open a message: clear the selection, record the anchor and show it — unless a
     *  compose holds the top outside mail flow, where opening would replace the draft. */
    fun open(m: Message) {
        st.sel.clear()
        st.anchor = m.id
        // Selection and anchor are still updated here, so a later open outside the compose starts
        // from this message.
        if (app.top is Screen.Compose && !app.mailFlow) return
        app.openMessage(m)
    }
}
