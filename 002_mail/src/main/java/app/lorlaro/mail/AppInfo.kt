/*
 * Holds app version constants plus platform facts that are derived once from Os and a system
 * property.
 */
package app.lorlaro.mail

import app.lorlaro.mail.desktop.Os

object AppInfo {
    const val versionName = "0.5.5"
    const val versionCode = 27
    /**
     * True only when the property is exactly "true"; an absent property gives false.
     */
    val debug = System.getProperty("lorlaro.debug") == "true"
    val device = if (Os.mac) "Mac" else "PC"
    const val desktop = true
    val platform = Os.label
    val mac = Os.mac
    // platform-specific UI strings
    val text = if (Os.mac) PlatformText.Mac else PlatformText.Windows
}
