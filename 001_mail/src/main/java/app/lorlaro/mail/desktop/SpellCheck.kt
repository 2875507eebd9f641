/*
 * Wraps LanguageTool behind Proofing.Checker, keeping one JLanguageTool per language code that is
 * built on first use, has the listed rules turned off and treats learned words as correct. learn
 * adds a word to every cached tool at once, while forget empties the cache so tools are rebuilt
 * from the saved word set. check resolves "auto" to the system code, runs the cached tool under
 * that tool's own lock, then drops matches that overlap links, email addresses or quoted lines and
 * returns Spelling or Grammar issues sorted by start. The tool map is guarded by synchronizing on
 * it, and the word set is a concurrent set.
 */
package app.lorlaro.mail.desktop

import app.lorlaro.mail.data.Proofing
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.languagetool.JLanguageTool
import org.languagetool.Languages
import org.languagetool.rules.CategoryId
import org.languagetool.rules.spelling.SpellingCheckRule

/**
 * Offline spelling and grammar checking with LanguageTool. Learned words are kept in
 * `dictionary.txt` under [dir] and ignored by the spelling rules. Typography, style and
 * punctuation-spacing rules are left off. [languages] lists the supported English variants.
 */
class SpellCheck(private val dir: File) : Proofing.Checker {

    private val dictFile = File(dir, "dictionary.txt")
    /**
     * Concurrent set, so learn, forget and the dictionary getter can read and change it without
     * holding the tools lock.
     */
    private val words = ConcurrentHashMap.newKeySet<String>()
    /**
     * Maps a language code to its tool; every access goes through synchronized(tools).
     */
    private val tools = HashMap<String, JLanguageTool>()
    /**
     * Becomes true after the first check that reaches LanguageTool; blank text returns before
     * that.
     */
    @Volatile override var ready = false
        private set

    init {
        runCatching {
            // Trims each line and skips blank ones; a read failure is swallowed by runCatching and
            // leaves the set empty.
            if (dictFile.exists()) dictFile.readLines().map { it.trim() }.filter { it.isNotEmpty() }.forEach { words.add(it) }
        }
    }

    override val languages: List<Pair<String, String>> = listOf(
        "auto" to "Same as this ${if (Os.mac) "Mac" else "computer"} (${label(systemCode())})",
        "en-US" to "English (US)",
        "en-GB" to "English (UK)",
        "en-CA" to "English (Canada)",
        "en-AU" to "English (Australia)",
        "en-NZ" to "English (New Zealand)",
        "en-ZA" to "English (South Africa)",
    )

    /**
     * Returns a snapshot copy, so callers never see later changes.
     */
    override val dictionary: Set<String> get() = words.toSet()

    override fun learn(word: String) {
        val w = word.trim()
        // Blank words and words already known return without saving or touching the tools.
        if (w.isEmpty() || !words.add(w)) return
        save()
        // Only tools already built need updating, because a tool built later reads the whole set
        // in tool().
        synchronized(tools) { tools.values.forEach { addIgnore(it, listOf(w)) } }  // live, no rebuild
    }

    override fun forget(word: String) {
        if (!words.remove(word)) return
        save()
        synchronized(tools) { tools.clear() }  // ignored tokens can't be removed; tools are rebuilt on next use
    }

    private fun save() = runCatching {
        dir.mkdirs()
        // Writes the whole set sorted, one word per line with a trailing newline; any failure is
        // swallowed by runCatching.
        dictFile.writeText(words.sorted().joinToString("\n", postfix = "\n"))
    }

    private fun tool(code: String): JLanguageTool = synchronized(tools) {
        tools.getOrPut(code) {
            val t = JLanguageTool(Languages.getLanguageForShortCode(code))
            t.disableCategory(CategoryId("TYPOGRAPHY"))
            // Formatting, quoting, capitalisation and punctuation-spacing rules.
            listOf(
                "WHITESPACE_RULE", "EN_QUOTES", "DASH_RULE",
                "COMMA_PARENTHESIS_WHITESPACE", "UPPERCASE_SENTENCE_START",
                "PUNCTUATION_PARAGRAPH_END",
                "EN_UNPAIRED_BRACKETS", "EN_UNPAIRED_QUOTES",
            ).forEach { t.disableRule(it) }

            // A new or rebuilt tool ignores every current word, plus "Lorlaro".
            addIgnore(t, words.toList() + listOf("Lorlaro"))
            t
        }
    }

    private fun addIgnore(t: JLanguageTool, list: List<String>) {
        // Tokens go only to the active rules that are SpellingCheckRule instances.
        t.allActiveRules.filterIsInstance<SpellingCheckRule>().forEach { it.addIgnoreTokens(list) }
    }

    override fun check(text: String, lang: String, grammar: Boolean): List<Proofing.Issue> {
        if (text.isBlank()) return emptyList()
        val code = if (lang == "auto" || lang.isBlank()) systemCode() else lang
        val t = tool(code)
        // One tool instance is shared across callers, so checks on the same language run one at a
        // time.
        val matches = synchronized(t) { t.check(text) }
        ready = true

        val skip = protectedRanges(text)
        return matches.mapNotNull { m ->
            val s = m.fromPos; val e = m.toPos
            // Drops matches with negative, out-of-range or empty spans.
            if (s < 0 || e > text.length || s >= e) return@mapNotNull null
            // Compares the end-exclusive match span with an inclusive range: a link at 10..20
            // hides a match from 18 to 25, because 18 < 21 and 25 > 10.
            if (skip.any { s < it.last + 1 && e > it.first }) return@mapNotNull null    // URL/email/quote
            val spelling = m.rule is SpellingCheckRule || m.rule.category.id.toString() == "TYPOS"
            val kind = when {
                spelling -> Proofing.Kind.Spelling
                m.rule.category.id.toString() in setOf("STYLE", "REDUNDANCY", "PLAIN_ENGLISH", "WORD_REPEAT_BEGINNING_RULE") -> Proofing.Kind.Style
                else -> Proofing.Kind.Grammar
            }
            // With grammar off, only Spelling issues are kept.
            if (!grammar && kind != Proofing.Kind.Spelling) return@mapNotNull null
            if (kind == Proofing.Kind.Style) return@mapNotNull null   // style hints are never shown
            // Keeps at most five suggestions and the exact text under the match.
            Proofing.Issue(s, e, kind, Proofing.plainMessage(m.message), m.suggestedReplacements.take(5), m.rule.id, text.substring(s, e))
        }.sortedBy { it.start }
    }

    /** Ranges that are not checked: links, email addresses, and quoted lines. */
    private fun protectedRanges(text: String): List<IntRange> {
        val out = mutableListOf<IntRange>()
        Regex("(https?://\\S+|www\\.\\S+|[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+)").findAll(text).forEach { out.add(it.range) }
        var i = 0
        // i is each line's start offset, with +1 for the removed '\n'; for "hi\n> x" the quoted
        // line gets 3 until 6.
        for (line in text.split('\n')) { if (line.trimStart().startsWith(">")) out.add(i until i + line.length); i += line.length + 1 }
        return out
    }

    companion object {
        /** Maps the default locale to a supported English proofing code. */
        fun systemCode(): String {
            val l = Locale.getDefault()
            // Any non-English locale falls back to en-US.
            if (l.language != "en") return "en-US"
            // Ireland maps to en-GB, and unlisted English countries map to en-US.
            return when (l.country) { "GB", "IE" -> "en-GB"; "AU" -> "en-AU"; "NZ" -> "en-NZ"; "CA" -> "en-CA"; "ZA" -> "en-ZA"; else -> "en-US" }
        }
        /**
         * Any unlisted code, including "en-US", gets the US label.
         */
        fun label(code: String): String = when (code) {
            "en-GB" -> "English (UK)"; "en-AU" -> "English (Australia)"; "en-NZ" -> "English (New Zealand)"
            "en-CA" -> "English (Canada)"; "en-ZA" -> "English (South Africa)"; else -> "English (US)"
        }
    }
}
