package app.lorlaro.mail.desktop

/** Platform facts that differ between macOS and Windows. */
object Os {
    private val name = System.getProperty("os.name", "")
    /**
     * Both checks ignore case.
     */
    val windows = name.startsWith("Windows", true)
    val mac = name.startsWith("Mac", true) || name.startsWith("Darwin", true)
    /** Short platform label for user-facing copy ("Mac" / "Windows"). */
    val label = if (mac) "Mac" else "Windows"
    /** The conventional primary-modifier symbol shown in menus and tooltips. */
    val mod = if (mac) "⌘" else "Ctrl+"
    /** The conventional shift-modifier symbol shown in menus and tooltips. */
    val shift = if (mac) "⇧" else "Shift+"
    /** Update-feed platform key ("mac-arm64" / "mac-x64" / "windows-x64"). */
    val feedPlatform = when {
        // The JVM reports Apple silicon as "aarch64" or "arm64"; any other architecture counts as
        // x64.
        mac -> { val a = System.getProperty("os.arch", ""); if (a == "aarch64" || a == "arm64") "mac-arm64" else "mac-x64" }
        else -> "windows-x64"
    }
}
