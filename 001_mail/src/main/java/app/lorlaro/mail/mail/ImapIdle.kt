package app.lorlaro.mail.mail

import app.lorlaro.mail.data.ServerConfig
import com.sun.mail.imap.IMAPFolder
import java.util.Properties
import java.util.Timer
import java.util.TimerTask
import javax.mail.Folder
import javax.mail.Session
import javax.mail.Store
import javax.mail.event.MessageCountEvent
import javax.mail.event.MessageCountListener

// Push delivery over IMAP IDLE: connect, check that the server supports IDLE, then block in idle() until the server
// reports a change. A timer periodically asks for the message count to keep the connection alive during long waits.
// Connection and sign-in errors are not caught here; they propagate to the caller.
/**
 * Opens a dedicated connection, enters IMAP IDLE and invokes [onChange]
 * on server count events. Returns true when it entered IDLE; false when the server
 * lacks the capability and the caller should fall back to polling. When [active] turns
 * false between waits, the loop stops so the connection can close.
 *
 * Some servers terminate IDLE by themselves, so the timer refreshes the message count
 * every [rearmMs] to prevent idle timeouts.
 */
internal object ImapIdle {
    /**
     * Returns only after the loop ends or when IDLE is unsupported. The default rearmMs is 9 *
     * 60,000 = 540,000 ms.
     *
     * [active] is checked between waits; it returning false stops the loop. [onStore] hands the
     * connected store to the caller, e.g. so it can close it to end a wait early.
     */
    fun run(
        props: Properties,
        s: ServerConfig,
        user: String,
        secret: String,
        path: String,
        active: () -> Boolean,
        onChange: () -> Unit,
        rearmMs: Long = 9 * 60_000L,
        oauth: Boolean = false,
        onStore: (Store) -> Unit = {},
    ): Boolean {
        val session = Session.getInstance(props)
        val store = newImapStore(session, s, oauth)
        store.connect(s.host, s.port, user, secret)
        // The store goes to the caller before any folder work, so closing it from elsewhere can
        // end a blocked idle() early.
        onStore(store)
        var idle = false
        try {
            // Without the capability, the folder is never opened and the method returns false.
            idle = store.hasCapability("IDLE")
            if (idle) {
                val f = store.getFolder(path) as IMAPFolder
                f.open(Folder.READ_ONLY)
                f.addMessageCountListener(object : MessageCountListener {
                    // Both new and expunged messages trigger onChange; the event itself isn't passed
                    // on.
                    override fun messagesAdded(e: MessageCountEvent) = onChange()
                    override fun messagesRemoved(e: MessageCountEvent) = onChange()
                })
                // Some servers drop an idle connection after their own timeout; a cheap
                // message count refresh at a fixed interval keeps it alive.
                val timer = Timer("idle-rearm", true)
                timer.schedule(object : TimerTask() {
                    // Errors are swallowed because an exception escaping a TimerTask kills the
                    // Timer thread and every later run.
                    override fun run() {
                        // Refresh failures are ignored here. The loop notices a closed folder
                        // through isOpen.
                        runCatching { if (f.isOpen) f.messageCount }
                    }
                }, rearmMs, rearmMs)
                try {
                    // active() is checked only after idle() returns, so a stop request waits for
                    // the next server response or a dropped connection.
                    // idle(false) returns after a server response; the loop then re-checks active() and
                    // the folder. The timer stops and the folder closes even if idle() throws.
                    while (active() && f.isOpen) {
                        f.idle(false) // false = stay in IDLE after the first notification
                    }
                } finally {
                    // The timer runs on a daemon thread. Cancelling it stops refreshes on a folder
                    // that is about to close.
                    timer.cancel()
                    runCatching { f.close(false) }
                }
            }
        } finally {
            runCatching { store.close() }
        }
        return idle
    }
}
