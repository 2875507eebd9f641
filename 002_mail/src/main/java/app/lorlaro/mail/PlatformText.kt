/*
 * Holds wording that differs between macOS and Windows as plain String fields of one class, with
 * one prebuilt instance per OS in the companion. A caller that holds an instance reads a field
 * such as passwordStore from it, so the wording is picked by choosing the instance rather than by
 * branching at each sentence. The fields carry no logic and no mutable state. The one rule is that
 * each instance must supply a value for every field, because no field has a default.
 */
package app.lorlaro.mail

/**
 * Wording that changes by platform. One catalogue per OS instead of a
 * platform check at every sentence.
 */
class PlatformText(
    val passwordStore: String,       // "the macOS Keychain" / "Windows (DPAPI)"
    val passwordStoreLong: String,   // "the macOS Keychain, tied to ..." / "Windows encryption (DPAPI)..."
    val dataFolder: String,          // where downloaded messages are kept, per OS
    val notificationsOff: String,
    val soundFoot: String,
    val pushNote: String,
    val background: String,          // what "checks in the background" means here
    val keepRunningTitle: String,
    val keepRunning: String,
    val scheduled: String,
    val aroundApp: String,           // what Lorlaro also does around the app
    val htmlTitle: String,           // a renderer heading
    val htmlNote: String,
    val lockSetup: String,           // what the app-lock switch needs first
    val lockSetupShort: String,
    val soundsFrom: String,
    val soundsFoot: String,
    val secureScreen: String,        // what the secure-view toggle does on this OS
    val graphicsFoot: String,
) {
    /**
     * Both instances are vals on the companion, created once when it is first used and then
     * shared. Every field is a val holding a String, so no caller can change a shared instance
     * under another.
     */
    companion object {
        val Mac = PlatformText(
            passwordStore = "the macOS Keychain",
            passwordStoreLong = "the macOS Keychain, tied to your Mac user account",
            dataFolder = "Downloaded messages sit in your user folder (Library/Application Support/Lorlaro).",
            notificationsOff = "Notifications are turned off for Lorlaro in System Settings > Notifications.",
            soundFoot = "Lorlaro plays this sound itself when new mail arrives. Focus modes on the Mac don't silence it, but Quiet hours below does.",
            pushNote = "On the Mac it runs while Lorlaro is open, also with the window closed; Quit Lorlaro (\u2318Q) stops it.",
            background = "Checks run while Lorlaro is open, also with the window closed. Quitting it (\u2318Q) stops them.",
            keepRunningTitle = "Keep it open for push",
            keepRunning = "Closing the window keeps Lorlaro running in the Dock and the menu bar so new mail and scheduled sends keep working. Choose Quit Lorlaro (\u2318Q) to stop it.",
            scheduled = "Scheduled mail is sent by this Mac, so Lorlaro needs to be open (a closed window is fine) and online at that time.",
            aroundApp = "Menu bar icon, Dock badge, mailto: links, drag files in from Finder, print or save as PDF, and .eml export.",
            htmlTitle = "HTML mail on the Mac",
            htmlNote = "Shown with a built-in, script-free renderer rather than a browser engine. Most mail looks right; heavily designed newsletters can look plainer than in Apple Mail, and text in them can't be selected.",
            lockSetup = "App lock with Touch ID isn't available in the Mac version yet.",
            lockSetupShort = "App lock isn't available in the Mac version yet.",
            soundsFrom = "From the macOS alert sounds",
            soundsFoot = "macOS sounds come from /System/Library/Sounds. Your own sound must be a .wav or .aiff file.",
            secureScreen = "Also hides the window from screenshots and screen sharing",
            graphicsFoot = "Automatic uses Metal, the Mac's own graphics. If the window stays blank or flickers, try Software."
        )

        /**
         * Windows wording, built the same way as the Mac instance with all nineteen fields. Paths
         * use doubled backslashes because a backslash starts an escape in a Kotlin string, so the
         * text reads AppData\Roaming\Lorlaro and C:\Windows\Media. Unlike the Mac values,
         * lockSetup and lockSetupShort send the user to set up Windows Hello, and soundsFoot
         * accepts only .wav files.
         */
        val Windows = PlatformText(
            passwordStore = "Windows (DPAPI)",
            passwordStoreLong = "Windows encryption (DPAPI), tied to your Windows account",
            dataFolder = "Downloaded messages sit in your user folder (AppData\\Roaming\\Lorlaro).",
            notificationsOff = "Notifications are turned off for Lorlaro in Windows settings.",
            soundFoot = "Lorlaro plays this sound itself when new mail arrives. Windows' Focus and Do not disturb settings don't silence it, but Quiet hours below does.",
            pushNote = "On Windows it runs while Lorlaro is open or in the notification area; closing the window keeps it running.",
            background = "Checks run while Lorlaro is open or in the notification area. Closing it with Quit stops them.",
            keepRunningTitle = "Keep it running for push",
            keepRunning = "Closing the window leaves Lorlaro in the notification area so new mail and scheduled sends keep working. Right-click the icon and choose Quit to stop it.",
            scheduled = "Scheduled mail is sent by this PC, so Lorlaro needs to be running (the notification-area icon is enough) and online at that time.",
            aroundApp = "Notification-area icon, mailto: links, drag files in from Explorer, print or save as PDF, and .eml export.",
            htmlTitle = "HTML mail on Windows",
            htmlNote = "Shown with a built-in, script-free renderer rather than a browser engine. Most mail looks right; heavily designed newsletters can look plainer than in Outlook, and text in them can't be selected.",
            lockSetup = "Set up Windows Hello (PIN, face or fingerprint) in Windows settings to use app lock.",
            lockSetupShort = "Set up Windows Hello in Windows settings first.",
            soundsFrom = "From the Windows sounds",
            soundsFoot = "Windows sounds come from C:\\Windows\\Media. Your own sound must be a .wav file.",
            secureScreen = "Also blocks screenshots",
            graphicsFoot = "Automatic uses OpenGL, which avoids a known stutter with G-SYNC, FreeSync and variable refresh rate screens. If the window stays blank or flickers, try Direct3D."
        )
    }
}
