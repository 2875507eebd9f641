package app.lorlaro.mail.mail

/** Plain string prefs. */
/** Small local key-value store (client ids). */
interface Prefs {
    /**
     * Returns null when the key has never been set.
     */
    fun get(k: String): String?
    fun put(k: String, v: String)
}
