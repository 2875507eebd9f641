package app.lorlaro.mail.desktop

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.isTraySupported
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.data.Db
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.data.Proofing
import app.lorlaro.mail.mail.MailClient
import app.lorlaro.mail.mail.OAuthStore
import app.lorlaro.mail.mail.Secrets
import app.lorlaro.mail.ui.Fmt
import java.awt.Frame
import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing

/** The scope of the whole run: compose windows, the platform's timers, the updater. */
val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Swing)

/** A mailto: that arrived before the repo had loaded; [syncOnStart] opens it. macOS keeps it
 *  in [MacApp.pending], so both sources share one place. */
var pendingMailto: String?
    get() = MacApp.pending
    set(v) { MacApp.pending = v }

/** The main window's frame, once it is up. */
var mainFrame: Frame? = null

/** When the main window last lost focus (0 = never); the app lock counts from it. */
@Volatile var lockedSince = 0L

/** The platform's shortcut modifier: Cmd on macOS, Ctrl elsewhere. */
val KeyEvent.isMod: Boolean get() = if (Os.mac) isMetaPressed else isCtrlPressed

/** The data folder (database, secrets, settings files), created when missing:
 *  `%APPDATA%\Lorlaro` on Windows, `~/Library/Application Support/Lorlaro` on macOS,
 *  `~/.lorlaro` elsewhere. */
fun dataDir(): File {
    val home = System.getProperty("user.home") ?: "."
    val dir = when {
        Os.windows -> File(System.getenv("APPDATA") ?: File(home, "AppData/Roaming").path, "Lorlaro")
        Os.mac -> File(home, "Library/Application Support/Lorlaro")
        else -> File(home, ".lorlaro")
    }
    return dir.apply { mkdirs() }
}

/** The main AppState, for the compose-window store. */
internal var mainApp: AppState? = null

/**
 * The start: a `mailto:` argument goes to an already running copy if there is one; otherwise the
 * data folder, the mail classes and the repo are set up and the main window opens (Splash until
 * the repo has loaded, then Welcome or the inbox), with one window per popped-out compose.
 */
fun main(args: Array<String>) {
    val mailtoArg = args.firstOrNull { it.startsWith("mailto:", true) }
    val dir = dataDir()
    Graphics.apply(dir)
    // A running copy took the mailto (or was asked to show its window): nothing more to do here.
    if (!SingleInstance.claim(dir, mailtoArg)) exitProcess(0)
    MoveCoalescer.install()
    MacApp.install()
    Fmt.use24h = WinSystem.uses24h()
    Proofing.checker = SpellCheck(dir)

    val secrets = Secrets(dir)
    val prefs = FilePrefs(File(dir, "prefs.properties"))
    val oauth = OAuthStore(prefs, secrets)
    val cache = File(dir, "cache").apply { mkdirs() }
    val client = MailClient(secrets, cache) { oauth.accessToken(it) }
    val repoRef = Ref.ObjectRef<MailRepo>()
    val platform = DesktopPlatform(appScope) { repoRef.repo() }
    repoRef.element = MailRepo(Db(File(dir, "mail.db")), secrets, client, cache, oauth, platform)
    val repo = repoRef.repo()
    val updates = DesktopUpdates(prefs)

    application(exitProcessOnExit = true) {
        val app = remember {
            AppState(appScope, repo, listOf(Screen.Splash)).apply { wide = true; this.updates = updates }
        }
        val composeWins = remember { mutableStateListOf<ComposeWin>() }
        val visible = remember { mutableStateOf(true) }
        val windowState = rememberWindowState(size = DpSize(1180.dp, 780.dp))
        val trayState = rememberTrayState()
        val icon = remember { BitmapPainter(AppIcon.image(256).toComposeImageBitmap()) }
        val quit = { SingleInstance.release(); exitApplication() }
        val close = { w: AppState, cw: ComposeWin -> w.compose?.saveAndClose(); composeWins.remove(cw); Unit }
        remember {
            mainApp = app
            var nextWin = 0L
            // A compose window's screen names its draft from the start, so windows.txt can bring it back.
            app.popOut = { asked ->
                val s = if (asked.draftId != null) asked else asked.copy(draftId = java.util.UUID.randomUUID().toString())
                val child = AppState(appScope, repo, listOf(s)).apply { parent = app; wide = true }
                val cw = ComposeWin(nextWin++, child, s, if (s.replyTo != null) "Reply" else "New message")
                child.onEmpty = { composeWins.remove(cw) }
                composeWins += cw
            }
            app.draftInWindow = { id -> composeWins.any { it.first.draftId == id } }
            // A later launch hands over its mailto (or "show"); it arrives on the listener thread.
            val handOver = { line: String ->
                appScope.launch {
                    visible.value = true; mainFrame?.toFront()
                    if (line.startsWith("mailto:", true)) {
                        if (repo.loaded) app.openMailto(line) else pendingMailto = line
                    }
                }
                Unit
            }
            SingleInstance.onMessage = handOver
            MacApp.onMailto = handOver
            MacApp.onReopen = { visible.value = true }
            MacApp.onAbout = { appScope.launch { visible.value = true; app.push(Screen.About) } }
            MacApp.onSettings = { appScope.launch { visible.value = true; app.push(Screen.Settings) } }
            MacApp.onQuit = { appScope.launch { quit() } }
        }
        // The notification area (menu bar on macOS): open and quit; new-mail notices show here.
        if (isTraySupported) Tray(icon, trayState, tooltip = "Lorlaro", onAction = { visible.value = true }) {
            Item("Open Lorlaro", onClick = { visible.value = true })
            Item("Quit", onClick = quit)
        }
        Window(
            // With nowhere to keep running (no tray, not macOS), closing the window quits.
            onCloseRequest = { if (isTraySupported || Os.mac) visible.value = false else quit() },
            state = windowState, visible = visible.value, title = "Lorlaro", icon = icon,
            onPreviewKeyEvent = DeskKeyDispatch, onKeyEvent = MainKeyHandler(app, { repo }, appScope),
        ) {
            MainWindowContent({ repo }, app, appScope, platform, composeWins, null, updates, visible, windowState)
            if (!Os.mac) MenuBar { appMenus(repoRef, app, appScope, visible, windowState) }
            LaunchedEffect(Unit) {
                installBackButtonListener(app, this@Window, appScope, platform, repoRef, composeWins)
                // The splash plays its animation (850 ms) even when the store loads faster.
                val splash = launch { delay(900L) }
                repo.load()
                platform.start()
                splash.join()
                syncOnStart(repoRef, app, mailtoArg, updates)
            }
            LaunchedEffect(Unit) { logRenderer() }
            // The secure-screen setting reaches the main window whenever it changes.
            LaunchedEffect(repo.settings.secureScreen) { applyScreenSecurity(this@Window, repoRef) }
            if (FrameLog.path != null) LaunchedEffect(Unit) { frameLogLoop() }
            DisposableEffect(platform) {
                platform.notifier = DesktopNotifier(trayState, repo)
                NotifierDisposer(platform)
            }
        }
        for (cw in composeWins) key(cw.key) {
            Window(onCloseRequest = { close(cw.app, cw) }, title = cw.title, icon = icon, onPreviewKeyEvent = DeskKeyDispatch) {
                cw.frame = window
                MenuBar { FileMenu(cw.app, cw, close) }
                remember { wireWindow(cw.app, this) }
                excludeSecureScreen(app)
                CompositionLocalProvider(LocalUriHandler provides MailtoUriHandler(app, cw.app)) {
                    WindowContent(cw.app, this)
                }
            }
        }
    }
}
