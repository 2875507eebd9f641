package app.lorlaro.mail.desktop

import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.Message

/** Notification sink for new mail, send failures and unread-count changes. */
interface Notifier {
    /** New messages arrived for [account]; [preview] selects whether message details are shown. */
    fun newMail(account: Account, messages: List<Message>, preview: Boolean)

    /** A send failed. */
    fun sendFailed(title: String, text: String)

    /** Unread counter changed. */
    fun unreadChanged()
}
