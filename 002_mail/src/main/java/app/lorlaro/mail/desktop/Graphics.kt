package app.lorlaro.mail.desktop

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties

/**
 * Graphics backend choice (auto / opengl / direct3d / software), persisted in
 * graphics.properties and applied via the Skiko render-API system property.
 */
object Graphics {
    val modes = listOf("auto", "opengl", "direct3d", "software")
    /**
     * Read before apply() sets this, load() catches the failure and yields empty properties, so
     * reads give defaults and put() silently writes nothing.
     */
    private lateinit var file: File
    /** The mode Compose actually started with this session (what "applied" means). */
    var started: String = "auto"
        private set

    /**
     * A missing or unrecognised stored value falls back to "auto".
     */
    fun current(): String = (load().getProperty("graphics") ?: "auto")
        .takeIf { it in modes } ?: "auto"

    private fun load() = Properties().apply {
        runCatching { if (file.exists()) FileInputStream(file).use { load(it) } }
    }

    private fun put(k: String, v: String) {
        val p = load().apply { setProperty(k, v) }
        runCatching { FileOutputStream(file).use { p.store(it, "Lorlaro graphics") } }
    }

    fun set(mode: String) { if (mode in modes) put("graphics", mode) }

    fun smoothScroll(): Boolean = load().getProperty("smoothScroll") == "true"
    fun setSmoothScroll(on: Boolean) = put("smoothScroll", on.toString())

    /** Set the skiko renderApi from the saved choice
     *  (unless it was already set via -Dskiko.renderApi, which wins). */
    fun apply(dir: File) {
        file = File(dir, "graphics.properties")
        // A render API given on the command line wins and is reported as "custom"; the saved
        // choice is ignored this session.
        if (System.getProperty("skiko.renderApi") != null) { started = "custom"; return }
        started = current()
        val api = when {
            // On macOS only "software" overrides anything; every other mode leaves Skiko's own
            // default.
            Os.mac -> if (started == "software") "SOFTWARE_FAST" else null
            !Os.windows -> "SOFTWARE"
            else -> when (started) {
                "auto", "opengl" -> "OPENGL"
                "direct3d" -> "DIRECT3D"
                "software" -> "SOFTWARE_FAST"   // CPU raster
                else -> null
            }
        }
        // A null api leaves the property unset, so Skiko chooses its own backend.
        if (api != null) System.setProperty("skiko.renderApi", api)
    }
}
