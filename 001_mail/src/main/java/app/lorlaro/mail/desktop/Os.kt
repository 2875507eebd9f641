/*
 * Reads os.name once, when the object is first used, and derives platform flags and keyboard
 * labels from it; an absent name makes every check false, so the strings fall back to their
 * Windows forms.
 */
package app.lorlaro.mail.desktop

/** Platform facts that differ between macOS and Windows. */
/** OS detection and OS-dependent display strings. */
object Os {
    private val name = System.getProperty("os.name") ?: ""
    /**
     * Both checks ignore case.
     */
    val windows = name.startsWith("Windows", true)
    val mac = name.startsWith("Mac", true) || name.startsWith("Darwin", true)
    /** Short platform label for user-facing copy ("Mac" / "Windows"). */
    val label = if (mac) "Mac" else "Windows"
    /** The conventional primary-modifier symbol shown in menus and tooltips. */
    val mod = if (mac) "⌘" else "Ctrl+"      // menu/shortcut modifier prefix for display strings
    /** The conventional shift-modifier symbol shown in menus and tooltips. */
    val shift = if (mac) "⇧" else "Shift+"
    /** Update-feed platform key ("mac-arm64" / "mac-x64" / "windows-x64"). */
    /** Platform key for this install: "mac-arm64" on Apple silicon ("aarch64"/"arm64"), "mac-x64" on
     *  other Macs, "windows-x64" everywhere else. */
    val feedPlatform: String = when {
        !mac -> "windows-x64"
        else -> {
            val arch = System.getProperty("os.arch") ?: ""
            // The JVM reports Apple silicon as "aarch64" or "arm64"; any other architecture counts as
            // x64.
            // Any other arch, including a blank one, gets the mac-x64 key.
            if (arch == "aarch64" || arch == "arm64") "mac-arm64" else "mac-x64"
        }
    }
}
