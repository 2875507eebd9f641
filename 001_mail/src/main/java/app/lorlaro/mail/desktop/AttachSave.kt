package app.lorlaro.mail.desktop

import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.mail.AttachmentFiles
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import javax.swing.JFileChooser

/**
 * Where and how inbound attachments land on disk.
 *
 * The default folder is the system Downloads directory; an optional fixed
 * folder in Settings replaces it. This object is the single place the save
 * policy lives.
 */
object AttachSave {

    /** The OS conventional Downloads directory. Falls back to the working
     *  directory when user.home is unset. */
    fun downloads(): File = File(System.getProperty("user.home") ?: ".", "Downloads")

    /** Resolve the destination folder: the user's configured dir when set
     *  and non-blank, otherwise Downloads. */
    fun folder(app: AppState): File {
        // Trimmed, so a whitespace-only setting still falls back to Downloads.
        val d = app.settings.attachDir.trim()
        return if (d.isNotEmpty()) File(d) else downloads()
    }

    /** A free path for `name` in `dir` — never overwrites an existing file.
     *  Thin wrapper over the shared [AttachmentFiles]. */
    fun unique(dir: File, name: String): File = AttachmentFiles.available(dir, name)

    /**
     * Save [src] into the resolved folder and toast "Saved …". [ask] forces a
     * folder picker even when a default folder is configured; otherwise the
     * configured folder (or Downloads) is used silently.
     */
    fun save(app: AppState, src: File, name: String, ask: Boolean) {
        val dir = if (ask) {
            // A cancelled picker ends the save with no toast or error.
            chooseFolder(app, folder(app)) ?: return // cancelled
        } else folder(app)

        // A blank name falls back to the source file's name. Failures become an error, never a
        // thrown exception.
        runCatching { AttachmentFiles.save(src, dir, name.ifBlank { src.name }) }
            .onSuccess { out ->
                app.toast("Saved ${out.name} to ${dir.path}")
            }
            .onFailure { e ->
                app.err("Couldn't save $name: ${e.message ?: "the folder couldn't be written to"}")
            }
    }

    /** Pick a folder. Uses the native dialog on macOS and the JFileChooser
     *  everywhere else. Remembers the choice in settings. */
    fun chooseFolder(app: AppState, start: File): File? {
        val chosen = runCatching {
            if (Os.mac) {
                System.setProperty("apple.awt.fileDialogForDirectories", "true")
                val d = FileDialog(null as Frame?, "Save attachments to", FileDialog.LOAD)
                d.directory = start.parentFile?.path ?: start.path
                d.isVisible = true
                System.setProperty("apple.awt.fileDialogForDirectories", "false")
                d.file?.let { File(d.directory, it) }.also { d.dispose() }
            } else {
                val fc = JFileChooser(start).apply {
                    fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
                    dialogTitle = "Save attachments to"
                }
                if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) fc.selectedFile else null
            }
        }.getOrNull()
        // A folder picked with ask = true also becomes the default for later silent saves.
        if (chosen != null) app.set { it.copy(attachDir = chosen.path) }
        return chosen
    }

    /** Open the active save folder in the OS file manager. */
    fun openFolder(app: AppState) {
        val dir = folder(app)
        // A missing folder, such as an absent Downloads, is created first; it is an error only if
        // creation fails.
        if (!dir.isDirectory && !dir.mkdirs()) {
            app.err("There is no folder at ${dir.path}.")
            return
        }
        // Desktop calls can throw on platforms without support; that is reported, not thrown.
        runCatching { Desktop.getDesktop().open(dir) }
            .onFailure { app.err("Couldn't open ${dir.path}.") }
    }
}
