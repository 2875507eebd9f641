package app.lorlaro.mail.data

/** An RSVP answer to a calendar invite: its PARTSTAT value plus display label and verb. */
enum class Rsvp(val partstat: String, val label: String, val verb: String) {
  /**
   * partstat values are the iCalendar PARTSTAT tokens written into the reply.
   */
  Accept("ACCEPTED", "Yes", "Accepted"),
  Maybe("TENTATIVE", "Maybe", "Tentative"),
  Decline("DECLINED", "No", "Declined"),
}
