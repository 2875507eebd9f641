/*
 * Sorts string lists by their first element read as an integer, smallest first.
 */
package app.lorlaro.mail.mail

import kotlin.comparisons.compareValues

class MxPriorityOrder : Comparator<List<String>> {
    override fun compare(a: List<String>, b: List<String>): Int {
        // A first element that isn't an integer counts as 99, and an empty list throws.
        val x = a[0].toIntOrNull() ?: 99
        val y = b[0].toIntOrNull() ?: 99
        return compareValues(x, y)
    }
}
