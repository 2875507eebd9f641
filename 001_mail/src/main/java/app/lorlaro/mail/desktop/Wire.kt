package app.lorlaro.mail.desktop

import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.Attachment
import app.lorlaro.mail.data.FileKind
import app.lorlaro.mail.data.humanSize
import app.lorlaro.mail.ui.Fmt
import java.awt.Desktop
import java.awt.EventQueue
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Fills [app]'s host hooks for the window [frame] with the desktop pieces: files, printing,
 *  the date picker, calendar, unlock, graphics mode, sounds and restart. */
fun wire(app: AppState, frame: Frame, scope: CoroutineScope) {
    /** The system's file dialog: the files picked, empty when cancelled. */
    fun pick(title: String, mode: Int, multiple: Boolean = false, dir: File? = null, name: String? = null): List<File> {
        val d = FileDialog(frame, title, mode).apply {
            isMultipleMode = multiple; dir?.let { directory = it.path }; name?.let { file = it }; isVisible = true
        }
        return d.files.toList().also { d.dispose() }
    }
    fun desktop(what: String, action: (Desktop) -> Unit) =
        runCatching { action(Desktop.getDesktop()) }.onFailure { app.err("Couldn't open $what.") }

    // Where Java finds no desktop browser (no desktop session), the browser that $BROWSER names opens it.
    app.openUrl = { url ->
        val browser = System.getenv("BROWSER")?.takeIf { it.isNotBlank() }
        if (browser != null && !(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)))
            runCatching { ProcessBuilder(browser, url).inheritIO().start() }.onFailure { app.err("Couldn't open $url.") }
        else desktop(url) { it.browse(URI(url)) }
    }
    app.openFile = { f, _ -> desktop(f.name) { it.open(f) } }
    app.pickFiles = { cb -> pick("Attach files", FileDialog.LOAD, multiple = true).takeIf { it.isNotEmpty() }?.let(cb) }
    app.pickImages = app.pickFiles
    app.toAttachment = { any ->
        (any as? File)?.takeIf { it.isFile }?.let { f ->
            val mime = runCatching { Files.probeContentType(f.toPath()) }.getOrNull() ?: "application/octet-stream"
            Attachment(f.name, humanSize(f.length()), FileKind.of(f.name, mime), f.path, mime, f.length())
        }
    }
    app.saveAttachment = { f, name, _, ask -> AttachSave.save(app, f, name, ask) }
    app.pickAttachDir = { cb -> AttachSave.chooseFolder(app, AttachSave.folder(app))?.let { cb(it.path) } }
    app.openAttachDir = { AttachSave.openFolder(app) }
    // The second argument is the file's type; the dialog offers the file's own name. The modal
    // dialogs open after the current event, never inside a running coroutine of the window.
    app.saveFileAs = { f, _ ->
        EventQueue.invokeLater {
            pick("Save", FileDialog.SAVE, dir = AttachSave.folder(app), name = f.name).firstOrNull()?.let { out ->
                runCatching { Files.copy(f.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING) }
                    .onSuccess { app.toast("Saved ${out.name}") }.onFailure { app.err("Couldn't save ${out.name}.") }
            }
        }
    }
    // No share sheet on the desktop: the file is shown in its folder.
    app.shareFile = { f, _ -> WinSystem.showInExplorer(f) }
    app.shareAttachment = { f, _, _ -> WinSystem.showInExplorer(f) }
    app.openTextFile = { cb -> EventQueue.invokeLater { pick("Open", FileDialog.LOAD).firstOrNull()?.let { cb(it.readText()) } } }
    app.readAsset = { path -> AppState::class.java.getResourceAsStream("/$path")?.use { String(it.readBytes()) } }
    app.printHtml = { title, html -> Printing.print(frame, title, html, app) }
    app.pickDateTime = { cb -> DateTimeDialog.show(frame, Fmt.use24h)?.let(cb) }
    app.addToCalendar = { invite ->
        val f = File(app.cacheDir(), "invite.ics")
        runCatching { f.writeText(IcsWriter.event(invite)) }.onSuccess { desktop("the calendar") { it.open(f) } }
    }
    app.canUnlock = { WinSystem.canVerifyUser() }
    // Verification blocks (Windows Hello), so it runs off the UI thread.
    app.unlock = { scope.launch(Dispatchers.IO) { unlockLorlaro(app) } }
    app.graphicsMode = { Graphics.current() }
    app.setGraphicsMode = { Graphics.set(it) }
    app.smoothScroll = { Graphics.smoothScroll() }
    app.setSmoothScroll = { Graphics.setSmoothScroll(it) }
    app.restartApp = {
        SingleInstance.release()
        if (relaunch()) exitProcess(0) else app.err("Quit and start Lorlaro again to apply this.")
    }
    app.pickSoundFile = { cb ->
        val f = pick("Notification sound", FileDialog.LOAD, dir = Sounds.systemSounds().firstOrNull()?.parentFile).firstOrNull()
        cb(f?.path, f?.nameWithoutExtension)
    }
    app.pickSound = { _, cb -> app.pickSoundFile(cb) }
    app.soundChanged = { Sounds.play(app.settings.notifSound) }
    app.cacheDir = { File(dataDir(), "cache").apply { mkdirs() } }
}
