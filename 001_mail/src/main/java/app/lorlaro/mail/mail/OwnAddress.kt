package app.lorlaro.mail.mail

/** One of the user's own other addresses seen on this account, with how it was seen as a string of
 *  letters ("s" = seen as sender). */
data class OwnAddress(val email: String, val name: String, val how: String, val lastSeen: Long, val count: Int) {
    /**
     * An 's' anywhere in how marks a sender sighting.
     */
    val fromSent: Boolean get() = how.contains('s')
}
