package app.lorlaro.mail.desktop

import app.lorlaro.mail.PushStatus
import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.data.Message
import app.lorlaro.mail.data.NotifMode
import app.lorlaro.mail.data.OutState
import app.lorlaro.mail.data.Outgoing
import app.lorlaro.mail.data.Platform
import app.lorlaro.mail.mail.friendly
import javax.mail.AuthenticationFailedException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The desktop's [Platform]: new-mail and send-failed notices go to [notifier]; scheduled sends,
 * the periodic sync and IDLE push run as coroutines in [scope] while the app runs.
 */
class DesktopPlatform(private val scope: CoroutineScope, private val repo: () -> MailRepo) : Platform {
    /** Whether a window of the app has focus. */
    @Volatile var windowActive = false

    /** The notices' sink, installed by the main window; null before and after it. */
    @Volatile var notifier: Notifier? = null

    private val sends = HashMap<String, Job>()
    private var syncJob: Job? = null
    private val idles = java.util.concurrent.ConcurrentHashMap<String, Job>()

    /** After the repo has loaded: start the sync timer and push, and schedule the sends queued
     *  by an earlier run (any already due go out now). */
    fun start() {
        val r = repo()
        rescheduleSync(r.settings.syncMinutes, r.settings.wifiOnly)
        pushChanged()
        r.outgoing.filter { it.state == OutState.Queued }.forEach { scheduleSend(it.id, it.sendAt) }
    }

    /** New mail, filtered by the notification setting. */
    override fun notifyNew(account: Account, messages: List<Message>) {
        val r = repo()
        val shown = messages.filter {
            when (r.settings.notifMode) {
                NotifMode.All -> true
                NotifMode.Focused -> r.focused(it)
                NotifMode.Vip -> r.isVip(it.email) || r.focused(it)
                NotifMode.VipOnly -> r.isVip(it.email)
                NotifMode.None -> false
            }
        }
        if (shown.isNotEmpty()) notifier?.newMail(account, shown, r.settings.notifPreview)
    }

    override fun notifySendFailed(o: Outgoing, error: String) {
        notifier?.sendFailed("Couldn't send \u201C${o.subject.ifBlank { "(no subject)" }}\u201D", error)
    }

    /** Unread counts may have moved: badge and tray follow. */
    override fun mailChanged() { notifier?.let { n -> scope.launch { notifyUnreadChanged(n) } } }

    /** At [atMillis] the outbox is flushed, which sends every queued message that is due. */
    override fun scheduleSend(id: String, atMillis: Long) = synchronized(sends) {
        sends.remove(id)?.cancel()
        sends[id] = scope.launch {
            delay(atMillis - System.currentTimeMillis())
            synchronized(sends) { sends.remove(id) }
            repo().flushOutbox()
        }
    }

    override fun cancelSend(id: String) = synchronized(sends) { sends.remove(id)?.cancel(); Unit }

    /** Whether a send is waiting for its time. */
    fun sendScheduled(id: String) = synchronized(sends) { id in sends }

    /** Syncs every account (with notices) each [minutes]; 0 or less turns the timer off. The
     *  desktop cannot tell Wi-Fi from other networks, so [wifiOnly] is not used here. */
    override fun rescheduleSync(minutes: Int, wifiOnly: Boolean) {
        syncJob?.cancel()
        syncJob = if (minutes <= 0) null else scope.launch {
            while (true) {
                delay(minutes * 60_000L)
                repo().syncAll(notify = true)
            }
        }
    }

    /** Whether the periodic sync timer runs. */
    val syncScheduled: Boolean get() = syncJob?.isActive == true

    /** With push on, every account's inbox is watched with IMAP IDLE; a change syncs that account.
     *  Each watch reports its state in [PushStatus]; a stopped one leaves it. */
    override fun pushChanged() {
        val r = repo()
        val want = if (r.settings.push) r.accounts.map { it.id }.toSet() else emptySet()
        idles.keys.filter { it !in want }.forEach { id ->
            idles.remove(id)?.cancel(); r.stopIdle(id)
            PushStatus.states.remove(id)
            PushStatus.errors.remove(id)
        }
        // The watch is listed before it starts, as it stops once it is no longer listed.
        want.filter { !idles.containsKey(it) }.forEach { id ->
            scope.launch(start = CoroutineStart.LAZY) { idle(id) }.also { idles[id] = it }.start()
        }
        PushStatus.running = idles.isNotEmpty()
    }

    private suspend fun idle(id: String) {
        val active = { idles.containsKey(id) }
        // IDLE asks this between its waits, so only once the server has taken IDLE on the inbox.
        val live = { active().also { if (it) PushStatus.states[id] = PushStatus.State.Live } }
        while (active()) {
            val a = repo().account(id) ?: return
            PushStatus.states[id] = PushStatus.State.Connecting
            val watched = try {
                repo().idleInbox(a, live) { scope.launch { repo().syncAll(id, notify = true) } }
            } catch (c: CancellationException) {
                throw c
            } catch (e: AuthenticationFailedException) {
                // The server refused the login, which retrying can't mend: the watch gives up and says why.
                if (active()) { PushStatus.errors[id] = friendly(e); PushStatus.states[id] = PushStatus.State.Off }
                return
            } catch (_: Exception) {
                true // dropped or refused connection: try again below
            }
            // No client, or the server has no IDLE: the sync timer covers it.
            if (!watched) { PushStatus.states[id] = PushStatus.State.NoIdle; return }
            if (active()) PushStatus.states[id] = PushStatus.State.Retrying
            delay(60_000L)
        }
    }
}
