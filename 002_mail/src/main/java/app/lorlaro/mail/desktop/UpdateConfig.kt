package app.lorlaro.mail.desktop

/**
 * Built-in update configuration: the update-feed URL for this platform and the bundled public keys.
 */
object UpdateConfig {
    /**
     * The windows-x64 platform reads the plain "windows" feed; every other platform uses its own
     * name.
     */
    val FEED = "https://updates.mailclient.example/" +
        (if (Os.feedPlatform == "windows-x64") "windows" else Os.feedPlatform) + "/stable.json"
    val KEYS = listOf(
        "MCowBQYDK2VwAyEA4Xpnc87xFT7D8lRYfb6KPnsYtcBbFqlB6YpEATThvuE=",
        "MCowBQYDK2VwAyEAFrg7k67bpaSthRGixYK+2ad/C+nPiOWSa7qeJGvvu9s=",
    )
}
