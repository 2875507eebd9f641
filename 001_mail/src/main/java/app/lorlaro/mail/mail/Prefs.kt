package app.lorlaro.mail.mail

/** Plain string prefs. */
interface Prefs { fun get(k: String): String?; fun put(k: String, v: String) }
