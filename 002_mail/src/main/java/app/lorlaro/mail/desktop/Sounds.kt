package app.lorlaro.mail.desktop

import java.awt.Toolkit
import java.io.File
import javax.sound.sampled.AudioSystem

/** Sound playback for the new-mail sound setting. */
object Sounds {
    private val windows = (System.getProperty("os.name") ?: "").startsWith("Windows", true)

    /** File extensions offered from the system sound folder. */
    val soundTypes: Set<String> = if (Os.mac) setOf("wav", "aiff", "aif") else setOf("wav")

    /**
     * Plays the configured sound: "none" plays nothing, an empty setting plays the default
     * sound, anything else is a file played on a daemon thread, falling back to the default.
     */
    fun play(setting: String) {
        if (setting == "none") return
        if (setting.isEmpty()) {
            playDefault()
            return
        }
        Thread {
            // Any failure playing the file, including a missing or unsupported file, falls back to
            // the default sound.
            runCatching { playFile(File(setting)) }
                .onFailure { playDefault() }
        }.apply { isDaemon = true }.start()
    }

    /** The Windows default sound if available, otherwise a beep. */
    private fun playDefault() {
        if (windows) {
            val default = Toolkit.getDefaultToolkit().getDesktopProperty("win.sound.default") as? Runnable
            if (default != null) {
                default.run()
                return
            }
        }
        Toolkit.getDefaultToolkit().beep()
    }

    /** Plays an audio file and blocks while it plays (between 0.2 and 10 seconds). */
    fun playFile(f: File) {
        AudioSystem.getAudioInputStream(f).use { ais ->
            val clip = AudioSystem.getClip()
            clip.open(ais)
            clip.start()
            // Play time is the clip length in milliseconds, clamped: a 3.5 second clip waits 3500
            // ms, a 50 ms clip still waits 200 ms.
            Thread.sleep((clip.microsecondLength / 1000).coerceIn(200, 10_000))
            clip.close()
        }
    }

    /** The OS sound files, sorted by name. */
    fun systemSounds(): List<File> {
        val dir = if (Os.mac) File("/System/Library/Sounds")
        else File(System.getenv("WINDIR") ?: "C:\\Windows", "Media")
        // A missing folder makes listFiles return null, which becomes an empty list.
        return dir.listFiles { f -> f.extension.lowercase() in soundTypes }
            ?.sortedBy { it.name.lowercase() }.orEmpty()
    }
}
