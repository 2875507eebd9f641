package app.lorlaro.mail.data

/**
 * The greeting above the mail text. Pure functions: find the first name from the display name
 * or address and put it into a template.
 */
object Greeting {
    /** The default template: {first} is filled with the recipient's first name. */
    const val DEFAULT = "Hey {first},"

    /** The templates offered to choose from. */
    val presets = listOf("Hey {first},", "Hi {first},", "Hello {first},", "Dear {first},")

    // Names and addresses that are NEVER taken as a first name.
    private val robot = Regex(
        "(?i)^(no-?reply|do-?not-?reply|donotreply|notifications?|mailer-daemon|postmaster|" +
            "support|info|hello|team|admin|billing|sales|news(letter)?)$",
    )

    /**
     * "First Last" → "First" · "Last, First" → "First" · address as name → null.
     * Deliberately cautious: better no first name than a broken one.
     */
    fun firstName(displayName: String?, email: String?): String? {
        val local = email?.substringBefore('@')?.trim().orEmpty()
        // A function mailbox such as "noreply@…" yields null even when the display name looks
        // personal.
        if (local.isNotEmpty() && robot.matches(local)) return null // function mailbox

        val raw = displayName?.trim()?.trim('"', '\'')?.takeIf { it.isNotBlank() } ?: return null
        // An email address as the name: no first name
        if (raw.contains('@')) return null

        // Exactly one comma: turn "Last, First" around
        val ordered = if (raw.count { it == ',' } == 1) {
            // "Berg, Anna" becomes "Anna Berg"; with two or more commas the name stays as it is.
            raw.substringAfter(',').trim() + ' ' + raw.substringBefore(',').trim()
        } else {
            raw
        }
        val first = ordered.split(Regex("\\s+")).firstOrNull()?.trim(',', '.', ';', ':')
            ?.takeIf { it.isNotBlank() }
            ?: return null
        // Digits, dots, underscores or slashes don't point to a first name
        if (first.any { it.isDigit() || it == '.' || it == '_' || it == '/' }) return null
        // A single letter, such as the initial in "J.", is rejected, as are role words such as
        // "Team".
        if (first.length < 2 || robot.matches(first)) return null
        val head = first.first()
        if (!head.isLetter()) return null
        // "ANNA-LENA" and "anna-lena" both become "Anna-Lena", while mixed case such as "McKay" is
        // kept.
        if (first == first.uppercase() || first == first.lowercase()) {
            // All upper or all lower case: normalise the case, also after hyphens
            val tame = first.lowercase().replaceFirstChar { it.titlecase() }
            return tame.replace(Regex("-(\\p{L})")) { "-" + it.groupValues[1].uppercase() }
        }
        // Mixed case stays as it is
        return first
    }

    /**
     * Renders the greeting. Without a first name the placeholder goes, along with the
     * whitespace next to it; if nothing is left, there is no greeting.
     */
    fun line(template: String, displayName: String?, email: String?): String? {
        val tpl = template.trim()
        // A blank template means no greeting at all, not an empty line.
        if (tpl.isBlank()) return null
        val first = firstName(displayName, email)
        val out = if (first != null) {
            tpl.replace(Regex("(?i)\\{first\\}"), first)
        } else {
            // Each placeholder is removed along with the whitespace before it, so "Hey {first},"
            // becomes "Hey,".
            tpl.replace(Regex("(?i)\\s*\\{first\\}"), "").replace(Regex("(?i)\\{first\\}\\s*"), "")
        }.trim()
        return out.takeIf { it.isNotBlank() }
    }
}
