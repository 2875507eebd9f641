/*
 * Reads os.name once, when the object is first used, and derives platform flags and keyboard
 * labels from it; an absent name makes every check false, so the strings fall back to their
 * Windows forms.
 */
package app.lorlaro.mail.desktop

/** OS detection and OS-dependent display strings. */
object Os {
    private val name = System.getProperty("os.name") ?: ""
    val windows = name.startsWith("Windows", true)
    val mac = name.startsWith("Mac", true) || name.startsWith("Darwin", true)
    val label = if (mac) "Mac" else "Windows"
    val mod = if (mac) "⌘" else "Ctrl+"      // menu/shortcut modifier prefix for display strings
    val shift = if (mac) "⇧" else "Shift+"
    /** Platform key for this install: "mac-arm64" on Apple silicon ("aarch64"/"arm64"), "mac-x64" on
     *  other Macs, "windows-x64" everywhere else. */
    val feedPlatform: String = when {
        !mac -> "windows-x64"
        else -> {
            val arch = System.getProperty("os.arch") ?: ""
            // Any other arch, including a blank one, gets the mac-x64 key.
            if (arch == "aarch64" || arch == "arm64") "mac-arm64" else "mac-x64"
        }
    }
}
