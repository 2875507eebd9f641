/*
 * Turns the text of a calendar invite into an Invite, and supplies the line tools used to read and
 * write such text. parse joins continuation lines with unfold, then splits each line with prop,
 * which uses splitParams for the parameters. It keeps the properties of the first VEVENT, skipping
 * nested blocks such as alarms, and converts times through time, windowsZone and duration. escape,
 * param, fold and utc work the other way, preparing values and lines for output. The object holds
 * no state, and each date formatter is created inside the call that uses it.
 */
package app.lorlaro.mail.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Minimal iCalendar (RFC 5545) reader for meeting invites, plus the line
 * helpers (unfold, fold, escaping, time formats) that go with it.
 */
object Ics {

    /**
     * One parsed content line: the upper-cased name, the parameters, the raw value after the first
     * unquoted colon, and the whole unfolded line for verbatim reuse.
     */
    data class Prop(
        val name: String,
        val params: Map<String, String>,
        val value: String,
        val line: String,
    )

    // ---------------------------------------------------------------------
    // Parse
    // ---------------------------------------------------------------------

    /**
     * Parse the first VEVENT of a VCALENDAR. Returns null when there is no
     * event at all, or when its DTSTART is missing or unreadable.
     */
    fun parse(text: String): Invite? {
        /**
         * Continuation lines must be joined first, or a folded value would be split into a broken
         * second property.
         */
        val lines = unfold(text)
        var method = "PUBLISH"
        var inEvent = false
        var nestedBlock = 0
        val ev = mutableListOf<Prop>()
        for (l in lines) {
            // Lines with no usable name-colon split are ignored.
            val p = prop(l) ?: continue
            when {
                // Only a METHOD seen outside the event counts; it is upper-cased, so a lower-case
                // cancel still matches later.
                p.name == "METHOD" && !inEvent -> method = p.value.trim().uppercase()
                // An event is entered only while nothing has been collected, so properties from a
                // second VEVENT never mix into the first.
                p.name == "BEGIN" && p.value.equals("VEVENT", true) && ev.isEmpty() && !inEvent -> inEvent = true
                // Any BEGIN inside the event opens a nested block, and its properties are skipped
                // until the matching END brings the depth back to zero.
                p.name == "BEGIN" && inEvent -> nestedBlock++
                p.name == "END" && inEvent && nestedBlock > 0 -> nestedBlock--
                p.name == "END" && p.value.equals("VEVENT", true) && inEvent -> {
                    inEvent = false
                }
                // Only top-level event properties are collected, in file order, so first() returns
                // the earliest occurrence.
                inEvent && nestedBlock == 0 -> ev.add(p)
            }
        }
        /**
         * No event properties means no invite.
         */
        if (ev.isEmpty()) return null

        fun first(n: String) = ev.firstOrNull { it.name == n }

        /**
         * Without a readable start there is no invite, though the other fields may be fine.
         */
        val dtStart = first("DTSTART") ?: return null
        val start = time(dtStart) ?: return null
        // End: DTEND, else DURATION, else one day for an all-day start and one hour otherwise.
        val dtEnd = first("DTEND")?.let { time(it) }
        /**
         * A DTEND that is present but unreadable also falls through to DURATION; for an all-day
         * start with neither, the end is start plus 86,400,000 ms.
         */
        val end = dtEnd?.first
            ?: first("DURATION")?.let { start.first + duration(it.value) }
            ?: (start.first + if (start.second) 86_400_000L else 3_600_000L)

        val organizer = first("ORGANIZER")

        // Keep the original lines of these properties verbatim.
        val raw = mutableMapOf<String, String>()
        /**
         * Each entry is keyed by property name and holds the whole unfolded line, parameters
         * included, for the first occurrence only.
         */
        for (name in listOf("DTSTART", "DTEND", "ORGANIZER", "RECURRENCE-ID")) {
            first(name)?.let { raw[name] = it.line }
        }

        return Invite(
            method = method,
            uid = unescape(first("UID")?.value ?: ""),
            summary = unescape(first("SUMMARY")?.value ?: "").trim(),
            start = start.first,
            end = end,
            allDay = start.second,
            location = unescape(first("LOCATION")?.value ?: "").trim(),
            description = unescape(first("DESCRIPTION")?.value ?: "").trim(),
            organizerEmail = organizer?.value?.let { mailAddress(it) } ?: "",
            organizerName = organizer?.params?.get("CN")?.trim() ?: "",
            attendees = ev.filter { it.name == "ATTENDEE" }.map {
                // PARTSTAT is upper-cased and defaults to NEEDS-ACTION, so status comparisons can
                // use upper-case constants.
                Attendee(
                    email = mailAddress(it.value),
                    name = it.params["CN"] ?: "",
                    status = (it.params["PARTSTAT"] ?: "NEEDS-ACTION").uppercase(),
                    raw = it.line,
                )
            },
            sequence = first("SEQUENCE")?.value?.trim()?.toIntOrNull() ?: 0,
            recurring = first("RRULE") != null,
            cancelled = method == "CANCEL" ||
                first("STATUS")?.value?.equals("CANCELLED", true) == true,
            raw = raw,
        )
    }

    // ---------------------------------------------------------------------
    // Line mechanics
    // ---------------------------------------------------------------------

    // Unfold RFC 5545 §3.1: a line beginning with SPACE/HTAB is a
    // continuation of the previous one, with the leading WSP removed.
    fun unfold(text: String): List<String> {
        val out = mutableListOf<String>()
        // CRLF is turned into LF before lone CR, so a CRLF pair yields one break rather than an
        // empty extra line.
        for (raw in text.replace("\r\n", "\n").replace('\r', '\n').split('\n')) {
            // Only the single leading space or tab is removed, so "DESCRIPTION:ab" followed by "
            // cd" becomes "DESCRIPTION:abcd". An indented line with nothing before it is kept as a
            // line of its own, and blank lines are dropped.
            if ((raw.startsWith(" ") || raw.startsWith("\t")) && out.isNotEmpty()) {
                out[out.lastIndex] = out.last() + raw.substring(1)
            } else if (raw.isNotEmpty()) out.add(raw)
        }
        return out
    }

    fun prop(line: String): Prop? {
        // Split at the first ':' that is NOT inside a quoted parameter.
        var inQ = false
        var sep = -1
        for (i in line.indices) {
            val c = line[i]
            // Quote tracking lets a parameter such as CN="A: B" keep its colon, so the value
            // starts after the later colon.
            if (c == '"') inQ = !inQ
            if (c == ':' && !inQ) { sep = i; break }
        }
        // No colon, or a colon in the first position, leaves no name, so the line is rejected.
        if (sep <= 0) return null
        val header = line.substring(0, sep)
        val parts = splitParams(header)
        val params = parts.drop(1)
            .mapNotNull { p ->
                val eq = p.indexOf('=')
                // Parameter names are upper-cased while values keep their case with surrounding
                // quotes removed. Entries without a name before '=' are dropped, and a repeated
                // name keeps its last value.
                if (eq <= 0) null else p.substring(0, eq).uppercase() to p.substring(eq + 1).trim('"')
            }.toMap()
        return Prop(parts[0].uppercase(), params, line.substring(sep + 1), line)
    }

    private fun splitParams(s: String): List<String> {
        val out = mutableListOf<String>()
        var cur = StringBuilder()
        var inQ = false
        for (c in s) {
            when {
                c == '"' -> { inQ = !inQ; cur.append(c) }
                // Semicolons inside quotes stay part of the value; the quotes themselves are kept
                // here and stripped later by prop.
                c == ';' && !inQ -> { out.add(cur.toString()); cur = StringBuilder() }
                else -> cur.append(c)
            }
        }
        // The last piece is always added, so the list is never empty and parts[0] in prop exists
        // even for a header with no ';'.
        out.add(cur.toString())
        return out
    }

    /** RFC 5545 §3.3.11 TEXT escaping: \\ \, \; \n \N. */
    fun unescape(v: String): String {
        val sb = StringBuilder()
        var i = 0
        while (i < v.length) {
            val c = v[i]
            // A backslash in the last position has no partner and is copied as is; any other
            // escaped character is kept without its backslash.
            if (c == '\\' && i + 1 < v.length) {
                when (val n = v[i + 1]) {
                    'n', 'N' -> sb.append('\n')
                    ',' -> sb.append(',')
                    ';' -> sb.append(';')
                    '\\' -> sb.append('\\')
                    else -> sb.append(n)
                }
                i += 2
            } else { sb.append(c); i++ }
        }
        return sb.toString()
    }

    /**
     * Backslashes are doubled first so the backslashes added for ';' and ',' are not doubled
     * again; CRLF is replaced before LF so it becomes a single \n.
     */
    fun escape(v: String): String =
        v.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
            .replace("\r\n", "\\n").replace("\n", "\\n")

    /** Strips a mailto: prefix; already-bare addresses pass through. */
    private fun mailAddress(v: String): String =
        v.trim().removePrefix("mailto:").removePrefix("MAILTO:").trim()

    /**
     * Values containing ':', ';' or ',' are wrapped in quotes, with any inner double quotes
     * removed because a quoted value cannot hold them.
     */
    fun param(v: String): String =
        if (v.any { it == ':' || it == ';' || it == ',' }) "\"${v.replace("\"", "")}\"" else v

    // ---------------------------------------------------------------------
    // Fold
    // ---------------------------------------------------------------------

    /**
     * Fold a content line at 75 octets (RFC 5545 §3.1). Continuations carry
     * one space, and the budget for every line after the first is 74.
     */
    fun fold(line: String): String {
        // Lines of 75 bytes or fewer are returned unchanged.
        if (line.toByteArray(Charsets.UTF_8).size <= 75) return line
        val out = StringBuilder()
        var bytes = 0
        var budget = 75
        // Break only between chars, counting the UTF-8 bytes of each.
        for (ch in line) {
            val need = ch.toString().toByteArray(Charsets.UTF_8).size
            if (bytes + need > budget) {
                // Breaking before the char that would overflow keeps multi-byte UTF-8 sequences
                // whole. For 80 ASCII chars, 75 stay on the first line, and the remaining 5 follow
                // a CRLF and one space.
                out.append("\r\n ")
                bytes = 0
                budget = 74
            }
            out.append(ch)
            bytes += need
        }
        return out.toString()
    }

    // ---------------------------------------------------------------------
    // Time ↔ epoch millis
    // ---------------------------------------------------------------------

    fun utc(t: Long): String =
        SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US).apply {
            // The formatter is pinned to UTC so the result matches the literal Z it appends.
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(t))

    /** (millis, allDay). Honors VALUE=DATE, bare 8-digit dates, the Z suffix, TZID lookup. */
    fun time(p: Prop): Pair<Long, Boolean>? {
        val v = p.value.trim()
        // A value of exactly eight digits counts as all-day even without VALUE=DATE.
        val allDay = p.params["VALUE"].equals("DATE", true) || v.matches(Regex("^\\d{8}$"))
        return try {
            if (allDay) {
                // All-day dates are read as midnight in the device zone, not in UTC.
                val f = SimpleDateFormat("yyyyMMdd", Locale.US).apply { timeZone = TimeZone.getDefault() }
                f.parse(v)!!.time to true
            } else {
                val utcZ = v.endsWith("Z", true)
                val tz = when {
                    // A trailing Z, in either case, overrides any TZID.
                    utcZ -> TimeZone.getTimeZone("UTC")
                    p.params["TZID"] != null -> windowsZone(p.params["TZID"]!!)
                    else -> TimeZone.getDefault()
                }
                val body = v.trimEnd('Z', 'z')
                // With the date, the T and HHmmss, a value is 15 chars, while HHmm gives 13, so
                // the length picks whether seconds are parsed.
                val pattern = if (body.length > 13) "yyyyMMdd'T'HHmmss" else "yyyyMMdd'T'HHmm"
                val f = SimpleDateFormat(pattern, Locale.US).apply { timeZone = tz }
                // Any parse failure, including the forced unwrap, lands in the catch and yields
                // null, which makes parse drop the invite or ignore DTEND.
                f.parse(body)!!.time to false
            }
        } catch (_: Throwable) { null }
    }

    /**
     * Resolves a TZID: an IANA id (possibly quoted or prefixed with `/`) or
     * a Windows zone name such as `Eastern Standard Time`. Anything else
     * falls back to the device zone.
     */
    fun windowsZone(id: String): TimeZone {
        // Quotes, slashes and spaces are stripped from both ends, so "/Europe/Berlin" matches the
        // id "Europe/Berlin".
        val clean = id.trim('"', '/', ' ')
        if (clean in TimeZone.getAvailableIDs().toSet()) return TimeZone.getTimeZone(clean)
        // Common Windows zone names; an unknown name degrades to the device zone.
        val windowsToIana = mapOf(
            "Eastern Standard Time" to "America/New_York",
            "Central Standard Time" to "America/Chicago",
            "Mountain Standard Time" to "America/Denver",
            "Pacific Standard Time" to "America/Los_Angeles",
            "Atlantic Standard Time" to "America/Halifax",
            "Newfoundland Standard Time" to "America/St_Johns",
            "Alaskan Standard Time" to "America/Anchorage",
            "Hawaiian Standard Time" to "Pacific/Honolulu",
            "US Mountain Standard Time" to "America/Phoenix",
            "Canada Central Standard Time" to "America/Regina",
            "GMT Standard Time" to "Europe/London",
            "Greenwich Standard Time" to "Atlantic/Reykjavik",
            "W. Europe Standard Time" to "Europe/Berlin",
            "Romance Standard Time" to "Europe/Paris",
            "Central Europe Standard Time" to "Europe/Budapest",
            "Central European Standard Time" to "Europe/Warsaw",
            "E. Europe Standard Time" to "Europe/Chisinau",
            "FLE Standard Time" to "Europe/Kiev",
            "GTB Standard Time" to "Europe/Bucharest",
            "Russian Standard Time" to "Europe/Moscow",
            "India Standard Time" to "Asia/Kolkata",
            "China Standard Time" to "Asia/Shanghai",
            "Tokyo Standard Time" to "Asia/Tokyo",
            "Korea Standard Time" to "Asia/Seoul",
            "Singapore Standard Time" to "Asia/Singapore",
            "AUS Eastern Standard Time" to "Australia/Sydney",
            "New Zealand Standard Time" to "Pacific/Auckland",
            "E. South America Standard Time" to "America/Sao_Paulo",
            "SA Pacific Standard Time" to "America/Bogota",
            "Mexico Standard Time" to "America/Mexico_City",
            "Central Standard Time (Mexico)" to "America/Mexico_City",
            "Arabian Standard Time" to "Asia/Dubai",
            "Israel Standard Time" to "Asia/Jerusalem",
            "South Africa Standard Time" to "Africa/Johannesburg",
            "UTC" to "UTC",
            "Coordinated Universal Time" to "UTC",
        )
        // An exact key wins; otherwise the first key contained in the name, ignoring case, in map
        // order. Order matters: "(UTC+01:00) W. Europe Standard Time" hits the Berlin entry before
        // the "UTC" key near the end.
        return TimeZone.getTimeZone(
            windowsToIana[clean] ?: windowsToIana.entries.firstOrNull { clean.contains(it.key, true) }?.value
                ?: return TimeZone.getDefault()
        )
    }

    /** ISO-8601 duration subset: ±P[nW][nD][T[nH][nM][nS]]. */
    fun duration(v: String): Long {
        // Text that does not match the pattern counts as one hour.
        val m = Regex("^([+-])?P(?:(\\d+)W)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?$")
            .find(v.trim()) ?: return 3_600_000L
        val g = m.groupValues
        // Groups that did not match are empty strings and count as zero.
        fun n(i: Int): Long = g[i].toLongOrNull() ?: 0L
        // Weeks are taken as 7 days: "PT1H30M" gives 3,600 + 1,800 = 5,400 s, which is 5,400,000
        // ms.
        return ((n(2) * 7 + n(3)) * 86_400L + n(4) * 3_600L + n(5) * 60L + n(6)) * 1000L
    }
}
