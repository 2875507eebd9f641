package app.lorlaro.mail.desktop

import app.lorlaro.mail.mail.Prefs
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties

/**
 * Properties-backed string [Prefs] for the desktop. Every change is written to the file
 * immediately.
 */
internal class FilePrefs(private val file: File) : Prefs {
    private val properties = Properties()

    init {
        // A missing file leaves the prefs empty.
        if (file.exists()) FileInputStream(file).use { properties.load(it) }
    }

    @Synchronized
    override fun get(k: String): String? = properties.getProperty(k)

    @Synchronized
    override fun put(k: String, v: String) {
        properties.setProperty(k, v)
        // The whole file is rewritten on every put. If this throws, the new value stays in memory
        // but not on disk.
        FileOutputStream(file).use { properties.store(it, "Lorlaro") }
    }
}
