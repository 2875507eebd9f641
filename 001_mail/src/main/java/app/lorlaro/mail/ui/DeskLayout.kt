/*
 * Keeps desktop layout floats in a properties file in the data folder, loaded once when the object
 * is first used and rewritten in full on each put.
 */
package app.lorlaro.mail.ui

import app.lorlaro.mail.desktop.dataDir
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties

/**
 * Desktop window layout persistence.
 * Remembered desktop layout, persisted in the data folder.
 */
internal object DeskLayout {
    private val file = File(dataDir(), "layout.properties")
    private val p = Properties().apply {
        runCatching { if (file.exists()) FileInputStream(file).use { load(it) } }
    }

    /**
     * Returns d when the key is missing or its text isn't a float.
     */
    fun get(k: String, d: Float) = p.getProperty(k)?.toFloatOrNull() ?: d

    fun put(k: String, v: Float) {
        p.setProperty(k, v.toString())
        // A failed write is ignored; the new value still holds in memory for this run.
        runCatching { FileOutputStream(file).use { p.store(it, "Lorlaro window layout") } }
    }
}
