/*
 * Orders whitespace-split MX answers by their first field, the preference, so lower values sort
 * first.
 */
package app.lorlaro.mail.mail

import java.util.Comparator

class MxHostsComparator : Comparator<List<String>> {
    override fun compare(a: List<String>, b: List<String>): Int {
        // A missing-number preference counts as 99, e.g. "x mail.example" sorts after "10
        // mx.example".
        fun priorityOf(line: List<String>): Int = line[0].toIntOrNull() ?: 99
        return priorityOf(a).compareTo(priorityOf(b))
    }
}
