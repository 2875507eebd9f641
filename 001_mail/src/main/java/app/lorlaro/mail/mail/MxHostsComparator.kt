package app.lorlaro.mail.mail

import java.util.Comparator

class MxHostsComparator : Comparator<List<String>> {
    override fun compare(a: List<String>, b: List<String>): Int {
        // A first field that is not a number sorts as priority 99, after every lower numeric
        // priority.
        fun priorityOf(line: List<String>): Int = line[0].toIntOrNull() ?: 99
        return priorityOf(a).compareTo(priorityOf(b))
    }
}
