package app.lorlaro.mail.ui

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

object Fmt {
    @Volatile var use24h = false
    // Returns null when no locale-specific pattern is available; fallback handles it.
    @Volatile var bestPattern: (Locale, String) -> String? = { _, _ -> null }

    private const val day = 86_400_000L

    /**
     * SimpleDateFormat instances are mutable, so each thread keeps its own cache rather than
     * sharing one.
     */
    private val formats = ThreadLocal.withInitial { HashMap<String, SimpleDateFormat>() }
    private data class Day(val minute: Long, val start: Long, val year: Int)
    @Volatile private var dayMemo = Day(-1L, 0L, 0)
    @Volatile private var yearBounds = Triple(0, 0L, 0L)

    private fun calendarAt(t: Long): Calendar =
        Calendar.getInstance().apply { timeInMillis = t }

    private fun startOfDay(t: Long): Long = calendarAt(t).apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    private fun today(now: Long): Day {
        val minute = now / 60_000L
        val memo = dayMemo
        // Reused only within the same epoch minute; the extra hour leaves room for a 25-hour day
        // at a daylight-saving change.
        if (memo.minute == minute && now >= memo.start && now < memo.start + day + 3_600_000L) return memo
        return Day(minute, startOfDay(now), calendarAt(now).get(Calendar.YEAR)).also { dayMemo = it }
    }

    private fun sameYear(t: Long, now: Long): Boolean {
        val year = today(now).year
        val cached = yearBounds
        // Bounds are recomputed only when the year changes; clear() puts them at local midnight on
        // January 1, giving a half-open range.
        val bounds = if (cached.first == year) cached else {
            val fresh = Triple(
                year,
                Calendar.getInstance().apply { clear(); set(year, 0, 1) }.timeInMillis,
                Calendar.getInstance().apply { clear(); set(year + 1, 0, 1) }.timeInMillis,
            )
            yearBounds = fresh
            fresh
        }
        return t >= bounds.second && t < bounds.third
    }

    private fun localPattern(skeleton: String): String {
        // In 24-hour mode "hmma" becomes "Hmm" and "EEEMMMdhmma" becomes "EEEMMMdHmm", matching
        // the fallback keys.
        val sk = if (use24h) skeleton.replace("h", "H").replace("a", "") else skeleton
        return runCatching { bestPattern(Locale.getDefault(), sk) }.getOrNull() ?: fallback(sk)
    }

    // Plain English patterns for when no locale pattern is available. The 24h rewrite is already applied to sk.
    private fun fallback(sk: String): String = when (sk) {
        "hmma" -> "h:mm a"
        "Hmm" -> "HH:mm"
        "EEE" -> "EEE"
        "MMMM" -> "MMMM"
        "MMMd" -> "MMM d"
        "EEEEMMMMd" -> "EEEE, MMMM d"
        "EEEEMMMMdyyyy" -> "EEEE, MMMM d, yyyy"
        "EEEMMMdyyyyhmma" -> "EEE, MMM d, yyyy h:mm a"
        "EEEMMMdhmma" -> "EEE MMM d, h:mm a"
        "EEEMMMdyyyyHmm" -> "EEE, MMM d, yyyy HH:mm"
        "EEEMMMdHmm" -> "EEE MMM d, HH:mm"
        "yyMd" -> "M/d/yy"
        else -> sk
    }

    private fun formatSkeleton(skeleton: String, t: Long): String {
        val locale = Locale.getDefault()
        // Locale and clock mode are part of the key, so changing either builds a new formatter
        // instead of reusing an old one.
        val key = locale.toLanguageTag() + (if (use24h) "|24|" else "|12|") + skeleton
        val cache = formats.get()
        return (cache.getOrPut(key) {
            val pattern = localPattern(skeleton)
            // A pattern SimpleDateFormat rejects is retried with standalone letters c and L mapped
            // to E and M, then replaced by the fallback pattern.
            runCatching { SimpleDateFormat(pattern, locale) }.getOrNull()
                ?: runCatching { SimpleDateFormat(pattern.replace('c', 'E').replace('L', 'M'), locale) }.getOrNull()
                ?: SimpleDateFormat(fallback(if (use24h) skeleton.replace("h", "H").replace("a", "") else skeleton), locale)
        }).format(Date(t))
    }

    fun time(t: Long) = formatSkeleton("hmma", t)

    // Long weekday and month names; the year is added only when it differs from now's.
    fun day(t: Long, now: Long = System.currentTimeMillis()): String =
        if (calendarAt(t).get(Calendar.YEAR) == calendarAt(now).get(Calendar.YEAR)) {
            formatSkeleton("EEEEMMMMd", t)
        } else {
            formatSkeleton("EEEEMMMMdyyyy", t)
        }

    // Compact label for a list row: time today, "Yesterday", weekday within the last week, then a date.
    fun short(t: Long, now: Long = System.currentTimeMillis()): String {
        val start = today(now).start
        return when {
            t >= start -> time(t)
            t >= start - day -> "Yesterday"
            // Abbreviated weekday name in the current locale.
            t >= start - 6 * day -> formatSkeleton("EEE", t)
            sameYear(t, now) -> formatSkeleton("MMMd", t)
            else -> formatSkeleton("yyMd", t)
        }
    }

    // A section title for the list; older than the current year falls back to the year itself.
    fun group(t: Long, now: Long = System.currentTimeMillis()): String {
        val start = today(now).start
        return when {
            t >= start -> "Today"
            t >= start - day -> "Yesterday"
            t >= start - 6 * day -> "This week"
            // Thirty days back, not the calendar month; older dates in this year get the month
            // name.
            t >= start - 30 * day -> "This month"
            sameYear(t, now) -> formatSkeleton("MMMM", t)
            else -> calendarAt(t).get(Calendar.YEAR).toString()
        }
    }

    fun full(t: Long): String = formatSkeleton("EEEMMMdyyyyhmma", t)

    // Relative for today and tomorrow, an absolute date otherwise.
    fun when_(t: Long, now: Long = System.currentTimeMillis()): String {
        val start = startOfDay(now)
        return when {
            t >= start && t < start + day -> "today ${time(t)}"
            t >= start + day && t < start + 2 * day -> "tomorrow ${time(t)}"
            else -> formatSkeleton("EEEMMMdhmma", t)
        }
    }

    // Relative time for a past instant; a non-positive instant means it never happened.
    fun ago(t: Long, now: Long = System.currentTimeMillis()): String {
        if (t <= 0) return "never"
        // A future t gives a negative s and reads "just now"; 5,400 s reads "1 h ago".
        val s = (now - t) / 1000
        return when {
            s < 60 -> "just now"
            s < 3600 -> "${s / 60} min ago"
            s < 86400 -> "${s / 3600} h ago"
            else -> short(t, now)
        }
    }

    // The given hour, at least minDaysAhead days ahead, moved one more day if it isn't after now.
    fun at(hour: Int, minDaysAhead: Int = 0, now: Long = System.currentTimeMillis()): Long {
        val calendar = calendarAt(now).apply {
            set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        calendar.add(Calendar.DAY_OF_YEAR, minDaysAhead)
        // At 10:00, at(9) gives 9:00 tomorrow; at 08:00, at(9, 1) also gives 9:00 tomorrow.
        if (calendar.timeInMillis <= now) calendar.add(Calendar.DAY_OF_YEAR, 1)
        return calendar.timeInMillis
    }

    // The given hour on the next matching Calendar.DAY_OF_WEEK, never today.
    fun next(weekday: Int, hour: Int, now: Long = System.currentTimeMillis()): Long {
        val calendar = calendarAt(now).apply {
            set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        // Always moves at least one day, so today's weekday yields a week later; weekday must be 1
        // to 7 or this never ends.
        do { calendar.add(Calendar.DAY_OF_YEAR, 1) } while (calendar.get(Calendar.DAY_OF_WEEK) != weekday)
        return calendar.timeInMillis
    }
}
