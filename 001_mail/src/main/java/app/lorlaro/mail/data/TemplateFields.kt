package app.lorlaro.mail.data

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Simple merge fields for templates: type `{first}`, `{name}`, `{email}`, `{date}` and
 * the composer swaps in data about whoever you're writing to (and a few about you). Fields that
 * have no value are left as typed.
 */
object TemplateFields {

    /** All supported fields and what they mean. */
    val all: List<Pair<String, String>> = listOf(
        "{first}" to "First name of the person you're writing to",
        "{name}" to "Their full name",
        "{email}" to "Their email address",
        "{me}" to "Your name",
        "{myfirst}" to "Your first name",
        "{myemail}" to "Your email address",
        "{date}" to "Today's date",
        "{time}" to "The time now",
        "{day}" to "The weekday",
        "{subject}" to "The message subject",
    )

    /**
     * Only letters are allowed between the braces, so `{first_name}` or `{ first }` are never
     * treated as fields. The captured name is matched without regard to case, so `{First}` fills
     * like `{first}`.
     */
    private val rx = Regex("\\{([a-zA-Z]+)\\}")

    /** True if the text uses any merge field. */
    fun has(text: String): Boolean = rx.findAll(text).any { m -> all.any { it.first.equals(m.value, true) } }

    /** Inputs for filling: who you're writing to, who you are, the subject, and "now". */
    data class Info(
        val toName: String?,
        val toEmail: String?,
        val meName: String?,
        val meEmail: String?,
        val subject: String?,
        val now: Long = System.currentTimeMillis(),
    )

    /** The value for a field name (without braces), or null if unknown or empty. */
    fun value(key: String, i: Info): String? = when (key.lowercase()) {
        "first" -> first(clean(i.toName))
        "name" -> clean(i.toName)
        "email" -> i.toEmail?.takeIf { it.isNotBlank() }
        "me" -> clean(i.meName)
        "myfirst" -> first(clean(i.meName))
        "myemail" -> i.meEmail?.takeIf { it.isNotBlank() }
        "date" -> DateFormat.getDateInstance(DateFormat.LONG).format(Date(i.now))
        "time" -> DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(i.now))
        "day" -> SimpleDateFormat("EEEE", Locale.getDefault()).format(Date(i.now))
        "subject" -> i.subject?.takeIf { it.isNotBlank() }
        else -> null
    }

    /** Swap every known field in [text]. Tokens without a value are left untouched. */
    fun fill(text: String, i: Info): String = rx.replace(text) { m ->
        value(m.groupValues[1], i) ?: m.value
    }

    /**
     * Same as [fill] but for HTML template bodies: replaced values are HTML-escaped so someone's name
     * with `<` / `&` renders as literal text, not markup. Tokens without a value are left untouched.
     */
    fun fillHtml(html: String, i: Info): String = rx.replace(html) { m ->
        value(m.groupValues[1], i)
            ?.replace("&", "&amp;")?.replace("<", "&lt;")?.replace(">", "&gt;")
            ?.replace("\"", "&quot;")?.replace("'", "&#39;")
            ?: m.value
    }

    /**
     * Takes the first whitespace-separated word: `Ada  King Lovelace` gives `Ada`.
     */
    private fun first(name: String?): String? = name?.trim()?.split(Regex("\\s+"))?.firstOrNull()?.takeIf { it.isNotBlank() }

    /** Normalise a display name: drop Last,First quoting, never return a bare email. */
    private fun clean(name: String?): String? {
        var n = name?.trim() ?: return null
        // Surrounding quotes are removed after the whitespace trim, so `"Ada"` becomes `Ada`.
        n = n.trim('"')
        // Exactly one comma is read as "Last, First": `Lovelace, Ada` becomes `Ada Lovelace`. A
        // name with two or more commas is kept as written.
        if (n.count { it == ',' } == 1) n = "${n.substringAfter(',').trim()} ${n.substringBefore(',').trim()}"
        // A blank name or one containing '@' gives null, so the token stays as typed rather than
        // showing an address.
        return n.takeIf { it.isNotBlank() && '@' !in it }
    }
}
