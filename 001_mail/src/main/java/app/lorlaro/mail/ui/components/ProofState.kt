package app.lorlaro.mail.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.lorlaro.mail.data.Proofing

/** Holds the current proofing results together with the text they were computed for, plus the
 *  issues the user chose to ignore. */
internal class ProofState {
    var issues by mutableStateOf<List<Proofing.Issue>>(emptyList()); private set
    /** The text [issues] were computed for; null until the first check. */
    var checked: String? = null; private set
    /** Observable change counter. */
    var version by mutableIntStateOf(0)
    /** Character offset of the last press; -1 = none. */
    var pressOffset = -1

    /** Asks the suggestion popup to open for the issue at [pressOffset]: bumps [version]. */
    fun show() { version++ }

    /** ruleId|word pairs the user dismissed. */
    private val ignoredKeys = HashSet<String>()
    /**
     * The word is lowercased, so ignoring one spelling covers every case variant under the same
     * rule.
     */
    private fun key(i: Proofing.Issue) = "${i.ruleId}|${i.word.lowercase()}"
    fun ignored(i: Proofing.Issue) = ignoredKeys.contains(key(i))
    /**
     * Removes every current issue with the same key, not only `i`.
     */
    fun ignore(i: Proofing.Issue) { ignoredKeys.add(key(i)); issues = issues.filter { !ignored(it) } }

    fun drop(f: (Proofing.Issue) -> Boolean) { issues = issues.filter { !f(it) } }
    /**
     * Replaces the issues outright. [checked] then always names the text they belong to.
     */
    fun set(text: String, list: List<Proofing.Issue>) { checked = text; issues = list }

    /** Carries the issues over to an edited text: finds the changed span from the common
     *  prefix/suffix, keeps issues that end before it, shifts issues that start after it by the
     *  length delta and drops those that overlap it. */
    fun shift(text: String) {
        // Nothing to carry over before the first [set].
        val old = checked ?: return
        if (old == text) return
        var p = 0
        val m = minOf(old.length, text.length)
        while (p < m && old[p] == text[p]) p++
        var so = old.length; var sn = text.length
        // Stops at `p` so prefix and suffix never overlap. For "aa" to "aaa", p = 2, so = 2, sn =
        // 3 and d = 1.
        while (so > p && sn > p && old[so - 1] == text[sn - 1]) { so--; sn-- }
        val d = sn - so
        issues = issues.mapNotNull { i ->
            when {
                i.end < p -> i
                // Both comparisons are strict, so an issue that touches either edge of the changed
                // span is dropped.
                i.start > so -> i.copy(start = i.start + d, end = i.end + d)
                else -> null
            }
        }
        checked = text
    }
}
