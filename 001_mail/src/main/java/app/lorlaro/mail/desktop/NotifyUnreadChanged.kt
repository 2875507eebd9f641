package app.lorlaro.mail.desktop

/**
 * Thin suspend wrapper so callers need only the notifier.
 */
internal suspend fun notifyUnreadChanged(notifier: Notifier) = notifier.unreadChanged()
