/*
 * Turns a mailto string into a Mailto in one pass: addresses before the first '?' go into the to
 * list, the query supplies subject, body and further to, cc or bcc addresses, and each list is
 * joined into one string at the end.
 */
package app.lorlaro.mail

import java.net.URLDecoder

/**
 * Reads a mailto: link into a compose request:
 * `mailto:you@example.com?subject=...&body=...` with to/cc/bcc also allowed
 * in the query. Addresses are joined with ", ".
 */
data class Mailto(
    val to: String = "",
    val cc: String = "",
    val bcc: String = "",
    val subject: String = "",
    val body: String = "") {

    companion object {
        fun parse(uri: String): Mailto {
            val rest = uri.removePrefix("mailto:").removePrefix("MAILTO:")
            val to = mutableListOf<String>()
            val cc = mutableListOf<String>()
            val bcc = mutableListOf<String>()
            var subject = ""
            var body = ""
            // The address part is decoded before it is split, so an encoded comma also separates
            // addresses; blank entries left by stray commas are dropped.
            val addrPart = dec(rest.substringBefore('?'))
            addrPart.split(',').map { it.trim() }.filter { it.isNotEmpty() }
                .forEach { addr -> to.add(addr) }
            val q = rest.substringAfter('?', "")
            // An empty query splits into one empty part whose key matches nothing; a part without
            // '=' gets an empty value, keys match regardless of case, unknown keys are ignored,
            // and a repeated subject or body keeps the last one.
            q.split('&').forEach { part ->
                val k = part.substringBefore('=').lowercase()
                val v = dec(part.substringAfter('=', ""))
                when (k) {
                    "subject" -> subject = v
                    "body" -> body = v.replace("\r\n", "\n")
                    "to" -> v.split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { a -> to.add(a) }
                    "cc" -> v.split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { a -> cc.add(a) }
                    "bcc" -> v.split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { a -> bcc.add(a) }
                }
            }
            return Mailto(to.joinToString(", "), cc.joinToString(", "), bcc.joinToString(", "), subject, body)
        }

        // '+' stays a literal plus instead of becoming a space; undecodable input is returned as is.
        private fun dec(s: String): String =
            try { URLDecoder.decode(s.replace("+", "%2B"), "UTF-8") } catch (_: Throwable) { s }
    }
}
