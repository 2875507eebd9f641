package app.lorlaro.mail.data

/** An RSVP answer to a calendar invite: its PARTSTAT value plus display label and verb. */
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
     * partstat values are the iCalendar PARTSTAT tokens written into the reply.
     */
    Accept("ACCEPTED", "Yes", "Accepted"),
    Maybe("TENTATIVE", "Maybe", "Tentative"),
    Decline("DECLINED", "No", "Declined"),
}
