package app.lorlaro.mail.mail

object OwnAddresses {

    /** Envelope-recipient headers that may carry the account's own address. */
    val headers = listOf(
        "Delivered-To", "X-Original-To", "X-Apple-Original-Recipient",
        "Envelope-To", "X-Envelope-To", "X-Delivered-To",
    )

    /** Apple mail domains; addresses on them are suggested even when merely received. */
    private val apple = setOf("icloud.com", "me.com", "mac.com")

    /**
     * The top-level domain needs at least two letters. Callers lowercase the matches.
     */
    private val email = Regex("""[A-Za-z0-9._%+'-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}""")

    fun parse(v: String): List<String> =
        email.findAll(v).map { it.value.lowercase() }.toList()

    fun plausible(e: String): Boolean {
        val local = e.substringBefore('@')
        // An address without '@' gets an empty domain and is rejected.
        val dom = e.substringAfter('@', "")
        if (dom.isEmpty() || !dom.contains('.')) return false
        if (dom.endsWith("privaterelay.appleid.com")) return false   // Hide My Email relay address
        // These are prefix matches, so "noreply-billing" is rejected too.
        if (local.startsWith("bounce") || local.startsWith("noreply") || local.startsWith("no-reply")
            || local.startsWith("mailer-daemon") || local.startsWith("postmaster")) return false
        // For example, a 41-character local part with 13 digits is rejected.
        if (local.length > 40 && local.count { it.isDigit() } > 12) return false   // machine-generated token
        return true
    }

    /**
     * The addresses worth asking the user about: not already in the account, not remembered-declined,
     * and either seen as sender, on an Apple domain, or seen at least twice.
     */
    fun suggestions(main: String, found: List<OwnAddress>, have: Set<String>, notMine: Set<String>): List<OwnAddress> {
        // Only the skip set is lowercased. found emails are compared as-is, so they must already
        // be lowercase, as parse returns them.
        val skip = (have + notMine + main).map { it.lowercase() }.toSet()
        return found.filter { f ->
            f.email !in skip && (
                f.fromSent || f.email.substringAfter('@') in apple
                    || f.count >= 2
                )
        }
    }
}
