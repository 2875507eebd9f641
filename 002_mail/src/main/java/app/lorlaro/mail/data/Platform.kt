package app.lorlaro.mail.data

/** Platform integrations the shared client needs; every member defaults to a no-op. */
interface Platform {
    /** Newly arrived messages for an account. */
    fun notifyNew(account: Account, messages: List<Message>) {}

    /** Contacts from the device address book; none by default. */
    fun phoneContacts(): List<Contact> = emptyList()

    /** Mail data changed. */
    fun mailChanged() {}

    /** Push state changed. */
    fun pushChanged() {}

    /** Schedules sending the outgoing message `id` at `atMillis`. */
    fun scheduleSend(id: String, atMillis: Long) {}

    /** Cancels a scheduled send of the outgoing message `id`. */
    fun cancelSend(id: String) {}

    /** Reschedules background sync. */
    fun rescheduleSync(minutes: Int, wifiOnly: Boolean) {}

    /** Sending an outgoing message failed. */
    fun notifySendFailed(o: Outgoing, error: String) {}

    /** Dismisses the notice shown for message `id` of `accountId`. */
    fun clearNotice(accountId: String, id: String) {}
}
