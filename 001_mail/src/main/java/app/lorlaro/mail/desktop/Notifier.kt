package app.lorlaro.mail.desktop

import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.Message

/** Desktop notifications for mail events. */
/** Notification sink for new mail, send failures and unread-count changes. */
interface Notifier {
    /** New messages arrived for [account]; [preview] selects whether message details are shown. */
    /**
     * [messages] are the new messages to announce for [account]; when [preview] is
     * false the body is withheld from the notification.
     */
    fun newMail(account: Account, messages: List<Message>, preview: Boolean)

    /** A send attempt failed. */
    /** A send failed. */
    fun sendFailed(title: String, text: String)

    /** Called when the unread count changes. */
    /** Unread counter changed. */
    fun unreadChanged()
}
