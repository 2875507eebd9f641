package app.lorlaro.mail.data

/**
 * Reply options for an invite the user received.
 *
 * @property partstat the iCalendar PARTSTAT value.
 * @property label short label.
 * @property verb past-tense verb.
 */
enum class Rsvp(val partstat: String, val label: String, val verb: String) {
    /**
     * partstat carries the iCalendar value; Maybe maps to TENTATIVE.
     */
    Accept("ACCEPTED", "Yes", "Accepted"),
    Maybe("TENTATIVE", "Maybe", "Tentative"),
    Decline("DECLINED", "No", "Declined"),
}
