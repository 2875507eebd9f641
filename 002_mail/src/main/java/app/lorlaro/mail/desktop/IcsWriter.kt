/*
 * Builds the text of a one-event iCalendar file from an Invite. The utc, day and esc helpers
 * format and escape single fields, and event puts them in VCALENDAR and VEVENT order, ending every
 * line with CRLF. An all-day invite gets DATE values and any other invite gets UTC date-times.
 */
package app.lorlaro.mail.desktop

import app.lorlaro.mail.data.Ics
import app.lorlaro.mail.data.Invite
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Minimal iCalendar (RFC 5545) VEVENT writer. */
object IcsWriter {
    /**
     * Each call makes a fresh SimpleDateFormat, so no instance of that non-thread-safe class is
     * shared between callers.
     */
    private fun utc(t: Long): String =
        SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(t))

    /**
     * No time zone is set here, so the date follows the JVM's default zone, unlike utc.
     */
    private fun day(t: Long): String =
        SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(t))

    /** TEXT-value escaping: backslash, semicolon, comma, newlines. */
    private fun esc(s: String): String = s
        .replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
        .replace("\r\n", "\\n").replace("\n", "\\n")

    fun event(e: Invite): String {
        val span = e.allDay
        // An end at or before the start becomes a one-hour event, e.g. start 1000 gives end
        // 3601000, or for an all-day event a one-day one, so its DTEND is the next day.
        val end = if (e.end > e.start) e.end else e.start + if (span) 86_400_000L else 3_600_000L
        return buildString {
            append("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Lorlaro//EN\r\n")
            append("METHOD:PUBLISH\r\nBEGIN:VEVENT\r\n")
            // A blank uid falls back to the start time, e.g. start 1000 gives "lorlaro-1000".
            append("UID:").append(esc(e.uid.ifBlank { "lorlaro-${e.start}" })).append("\r\n")
            // DTSTAMP is the moment of writing, so two calls for the same invite differ in this
            // line.
            append("DTSTAMP:").append(utc(System.currentTimeMillis())).append("\r\n")
            if (span) {
                append("DTSTART;VALUE=DATE:").append(day(e.start)).append("\r\n")
                append("DTEND;VALUE=DATE:").append(day(end)).append("\r\n")
            } else {
                append("DTSTART:").append(utc(e.start)).append("\r\n")
                append("DTEND:").append(utc(end)).append("\r\n")
            }
            append("SUMMARY:").append(esc(e.summary)).append("\r\n")
            if (e.location.isNotBlank()) append("LOCATION:").append(esc(e.location)).append("\r\n")
            if (e.description.isNotBlank()) append("DESCRIPTION:").append(esc(e.description)).append("\r\n")
            if (e.organizerEmail.isNotBlank()) {
                // CN holds the organizer name, or the email when the name is blank.
                append("ORGANIZER;CN=").append(Ics.param(e.organizerName.ifBlank { e.organizerEmail }))
                    .append(":mailto:").append(e.organizerEmail).append("\r\n")
            }
            append("END:VEVENT\r\nEND:VCALENDAR\r\n")
        }
    }
}
