package app.lorlaro.mail.ui

import app.lorlaro.mail.desktop.dataDir

import java.io.File
import java.util.Properties

/** Desktop window layout persistence. */
private object DeskLayout {
    private val file = File(dataDir(), "layout.properties")
    /**
     * An unreadable layout file is ignored, so every get falls back to its default.
     */
    private val p = Properties().apply { runCatching { if (file.exists()) file.inputStream().use { load(it) } } }
    fun get(k: String, d: Float): Float = p.getProperty(k)?.toFloatOrNull() ?: d
    /**
     * Every put rewrites the whole file; write failures are swallowed.
     */
    fun put(k: String, v: Float) { p.setProperty(k, v.toString()); runCatching { file.outputStream().use { p.store(it, "Lorlaro window layout") } } }
}
