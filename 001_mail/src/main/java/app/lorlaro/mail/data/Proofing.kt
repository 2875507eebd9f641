/*
 * Holds one shared, swappable Checker and a helper that renders its messages; each Issue carries
 * the flagged range, kind, suggestions and rule id.
 */
package app.lorlaro.mail.data

/** Pluggable spell/grammar checking. */
object Proofing {
    enum class Kind { Spelling, Grammar, Style }

    data class Issue(
        val start: Int,
        val end: Int,
        val kind: Kind,
        val message: String,
        val suggestions: List<String>,
        val ruleId: String,
        val word: String,
    )

    interface Checker {
        val ready: Boolean
        val languages: List<Pair<String, String>>
        fun check(text: String, lang: String, grammar: Boolean): List<Issue>
        fun learn(word: String)
        fun forget(word: String)
        val dictionary: Set<String>
    }

    /**
     * Volatile makes a newly installed checker visible to other threads; null leaves no checker
     * available.
     */
    @Volatile var checker: Checker? = null

    /** Wrap suggested words in curly quotes, alternating opening and closing marks. */
    fun plainMessage(m: String): String {
        // Both tags become “ and adjacent tags merge into one mark, so "Try
        // <suggestion>a</suggestion>" gives "Try “a“" before the loop turns it into "Try “a”".
        val s = m.replace(Regex("</?suggestion>"), "“").replace("““", "“")
        var open = true
        return buildString {
            for (ch in s) {
                if (ch == '“') {
                    append(if (open) '“' else '”')
                    open = !open
                } else append(ch)
            }
        }
    }
}
