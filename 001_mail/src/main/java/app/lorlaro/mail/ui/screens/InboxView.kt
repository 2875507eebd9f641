package app.lorlaro.mail.ui.screens

import androidx.compose.ui.graphics.Color

import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.data.FolderRole
import app.lorlaro.mail.data.Message
import app.lorlaro.mail.data.OutState
import app.lorlaro.mail.data.Outgoing
import app.lorlaro.mail.data.SortOrder
import app.lorlaro.mail.ui.Fmt
import app.lorlaro.mail.ui.Item

internal class InboxView(
    val list: List<Message>, val groups: List<Pair<String, List<Message>>>,
    val threadCount: Map<String, Int>, val otherCount: Int, val vip: Set<String>,
    val sentPaths: Map<String, String>, val colors: Map<String, Color>,
) {
    /** The list's entries: the box's local drafts first, then a heading before each group. */
    fun items(drafts: List<Outgoing> = emptyList()): List<Item> =
        drafts.map { Item.Draft(it) } +
            groups.flatMap { (title, ms) -> listOf(Item.Head(title)) + ms.map { Item.Row(it, threadCount[it.id] ?: 1) } }
}

/** The tab keys of an inbox's split, as kept in [AppState.inboxTabs]. */
internal const val TabFocused = "focused"
internal const val TabOther = "other"
internal const val TabVip = "vip"

/** Whether [box] is an inbox (an account's, or All Inboxes), the only boxes with a Focused/Other split. */
internal fun isInbox(box: Screen.Inbox): Boolean = box.folder == null && (box.accountId != null || box.box == null || box.box == "all")

/**
 * The list model of [box] on its [tab]: with Focused Inbox on, an inbox shows the focused mail
 * and sets bulk mail aside under "Other" (VIP senders always stay focused); the VIP tab shows
 * only mail from VIPs. The toolbar's label filter ([AppState.inboxFilter]) applies first. With conversations on, each thread shows once, by its newest message,
 * with the count of its messages here. Sorted per the setting and grouped under the date
 * headings of [Fmt.group] (by sender when sorting by sender).
 */
internal fun inboxView(app: AppState, box: Screen.Inbox, tab: String?, now: Long = System.currentTimeMillis()): InboxView {
    val repo = app.repo
    val settings = app.settings
    val vip = repo.vips.map { it.lowercase() }.toSet()
    var all = mailbox(app, box).filter { passesInboxFilter(app.inboxFilter, it) }
    // A draft kept on this device stands for its server copy in the Drafts folder.
    val drafts = box.accountId?.let { repo.folder(it, FolderRole.Drafts)?.path }
    if (drafts != null && box.folder == drafts) all = all.filterNot { repo.isDraftCopy(it) }
    val split = settings.focusedInbox && isInbox(box)
    val other = if (split) all.filterNot { repo.focused(it) } else emptyList()
    val shown = when {
        tab == TabVip -> all.filter { it.email.lowercase() in vip }
        split && tab == TabOther -> other
        split -> all.filter { repo.focused(it) }
        else -> all
    }
    val threadCount = HashMap<String, Int>()
    val list = if (settings.threading) {
        val roots = repo.threadIds()
        shown.groupBy { roots[it.id] ?: it.id }.values.map { t ->
            t.maxBy { it.date }.also { threadCount[it.id] = t.size }
        }
    } else shown
    val sorted = when (settings.sort) {
        SortOrder.Newest -> list.sortedByDescending { it.date }
        SortOrder.Oldest -> list.sortedBy { it.date }
        SortOrder.Sender -> list.sortedWith(compareBy<Message> { senderName(it).lowercase() }.thenByDescending { it.date })
    }
    val groups = sorted.groupBy { if (settings.sort == SortOrder.Sender) senderName(it) else Fmt.group(it.date, now) }.toList()
    return InboxView(
        sorted, groups, threadCount, other.size, vip,
        repo.accounts.mapNotNull { a -> repo.folder(a.id, FolderRole.Sent)?.path?.let { a.id to it } }.toMap(),
        repo.accounts.associate { it.id to it.color },
    )
}

/** The local drafts listed at the top of an account's Drafts folder, newest first. */
internal fun boxDrafts(app: AppState, box: Screen.Inbox): List<Outgoing> {
    val acct = box.accountId ?: return emptyList()
    if (box.folder == null || box.folder != app.repo.folder(acct, FolderRole.Drafts)?.path) return emptyList()
    return app.repo.outgoing.filter { it.accountId == acct && it.state == OutState.Draft }.sortedByDescending { it.updated }
}

/** The name a row shows for a message's sender: the display name, else the address. */
internal fun senderName(m: Message): String = m.from.ifBlank { m.email }

/** Up to two initials of [name] for the sender's round badge, e.g. "Ann Lee" gives "AL". */
internal fun initials(name: String): String {
    val words = name.replace(Regex("[^\\p{L}\\p{N} ]"), " ").split(' ').filter { it.isNotBlank() }
    return when {
        words.isEmpty() -> "?"
        words.size == 1 -> words[0].take(1).uppercase()
        else -> (words.first().take(1) + words.last().take(1)).uppercase()
    }
}
