package app.lorlaro.mail.data

/**
 * A calendar invitation read out of an incoming message.
 */
data class Invite(
  /** REQUEST for a new/updated invite, CANCEL to withdraw one, REPLY for someone answering us. */
  val method: String,
  val uid: String,
  val summary: String,
  val start: Long,
  val end: Long,
  val allDay: Boolean,
  val location: String,
  val description: String,
  val organizerEmail: String,
  val organizerName: String,
  val attendees: List<Attendee>,
  val sequence: Int,
  val recurring: Boolean,
  val cancelled: Boolean,
  /** Raw properties, kept verbatim so a REPLY can echo them back unchanged. */
  private val raw: Map<String, String>,
) {
  /** Whether the user can RSVP: a live REQUEST with an organiser to answer. */
  val canReply: Boolean get() = method.equals("REQUEST", true) && organizerEmail.isNotBlank() && !cancelled

  /** What [email] has answered so far, if anything. */
  fun statusOf(email: String): String? =
    attendees.firstOrNull { it.email.equals(email, true) }?.status

  /**
   * Build the METHOD:REPLY an RSVP sends back to the organiser.
   */
  fun reply(me: Identity, answer: Rsvp, now: Long = System.currentTimeMillis()): String {
    // Lines are collected unfolded and folded only at the end, so the CRLF joins sit between whole
    // content lines, with a trailing CRLF closing the last one.
    val out = mutableListOf<String>()
    out += "BEGIN:VCALENDAR"
    out += "PRODID:-//Lorlaro//Lorlaro for Android//EN"
    out += "VERSION:2.0"
    out += "METHOD:REPLY"
    out += "BEGIN:VEVENT"
    out += "UID:" + Ics.escape(uid)
    // A reply carries the invite's own sequence so the organiser matches it to the version being
    // answered.
    out += "SEQUENCE:$sequence"            // echo, never bump
    out += "DTSTAMP:" + Ics.utc(now)
    // Identify the occurrence exactly as the invite did, by echoing its raw lines verbatim.
    for (k in listOf("DTSTART", "DTEND", "RECURRENCE-ID")) raw[k]?.let { out += it }
    raw["ORGANIZER"]?.let { out += it }
    // A single attendee — US, answering for ourselves. Everyone else we leave out.
    val cn = if (me.name.isNotBlank()) ";CN=" + Ics.param(me.name) else ""
    // The answer and optional CN become parameters on our own attendee line, addressed with our
    // identity's email.
    out += "ATTENDEE;PARTSTAT=${answer.partstat}$cn:mailto:${me.email}"
    if (summary.isNotBlank()) out += "SUMMARY:" + Ics.escape(summary)
    out += "END:VEVENT"
    out += "END:VCALENDAR"
    return out.joinToString("\r\n") { Ics.fold(it) } + "\r\n"
  }

  /**
   * A malformed payload yields null rather than throwing, so callers treat it as no invite.
   */
  companion object {
    /**
     * Parse an iCalendar payload; null if [text] is null or can't be parsed.
     */
    fun parse(text: String?): Invite? = runCatching { Ics.parse(text ?: return null) }.getOrNull()
  }
}
