package app.lorlaro.mail.desktop

import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState
import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.data.Message

/**
 * Notices through the notification-area icon ([tray]; the menu bar on macOS), the new-mail sound
 * (silent during Quiet hours) and the Dock badge.
 */
class DesktopNotifier(private val tray: TrayState, private val repo: MailRepo) : Notifier {
    override fun newMail(account: Account, messages: List<Message>, preview: Boolean) {
        val m = messages.first()
        val title = if (messages.size == 1) m.from.ifBlank { m.email } else "${messages.size} new messages"
        val text = if (!preview) account.email
            else if (messages.size == 1) m.subject.ifBlank { "(no subject)" }
            else messages.take(3).joinToString("\n") { "${it.from.ifBlank { it.email }}: ${it.subject}" }
        tray.sendNotification(Notification(title, text, Notification.Type.Info))
        if (!repo.settings.quietHours) Sounds.play(repo.settings.notifSound)
    }

    override fun sendFailed(title: String, text: String) {
        tray.sendNotification(Notification(title, text, Notification.Type.Error))
    }

    /** Unread mail in every account's inbox, on the Dock badge. */
    override fun unreadChanged() {
        MacApp.badge(repo.accounts.sumOf { repo.unreadIn(it.id, repo.inboxPath(it.id)).size })
    }
}
