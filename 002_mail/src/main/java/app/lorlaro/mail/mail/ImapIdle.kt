package app.lorlaro.mail.mail

import app.lorlaro.mail.data.Security
import app.lorlaro.mail.data.ServerConfig
import com.sun.mail.imap.IMAPFolder
import com.sun.mail.imap.IMAPStore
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
object ImapIdle {

    /**
     * Holds the IMAP connection open in IDLE. Returns true once idling ends, or false when the
     * server doesn't support IDLE. Connection failures propagate to the caller.
     *
     * [active] is checked between waits; it returning false stops the loop. [onStore] hands the
     * connected store to the caller, e.g. so it can close it to end a wait early.
     */
    fun run(
        props: Properties, s: ServerConfig, user: String, secret: String, path: String,
        active: () -> Boolean, onChange: () -> Unit, rearmMs: Long = 9 * 60_000L, onStore: (Store) -> Unit = {},
    ): Boolean {
        val session = Session.getInstance(props)
        val store = session.getStore(if (s.security == Security.SSL) "imaps" else "imap") as IMAPStore
        store.connect(s.host, s.port, user, secret)
        // The store goes to the caller before any folder work, so closing it from elsewhere can
        // end a blocked idle() early.
        onStore(store)
        try {
            // Returning false here still closes the store through the outer finally.
            if (!store.hasCapability("IDLE")) return false
            val folder = store.getFolder(path) as IMAPFolder
            folder.open(Folder.READ_ONLY)
            folder.addMessageCountListener(object : MessageCountListener {
                // Both new and expunged messages trigger onChange; the event itself isn't passed
                // on.
                override fun messagesAdded(e: MessageCountEvent) = onChange()
                override fun messagesRemoved(e: MessageCountEvent) = onChange()
            })
            // keep the connection alive during long waits
            val timer = Timer("idle-rearm", true).apply {
                // With the default, the first check runs after 540000 ms (9 minutes), then every
                // 540000 ms.
                schedule(object : TimerTask() {
                    // Errors are swallowed because an exception escaping a TimerTask kills the
                    // Timer thread and every later run.
                    override fun run() { runCatching { if (folder.isOpen) folder.messageCount }; Unit }
                }, rearmMs, rearmMs)
            }
            // idle(false) returns after a server response; the loop then re-checks active() and
            // the folder. The timer stops and the folder closes even if idle() throws.
            try { while (active() && folder.isOpen) folder.idle(false) } finally {
                timer.cancel()
                runCatching { folder.close(false) }
            }
            return true
        } finally {
            runCatching { store.close() }
        }
    }
}
