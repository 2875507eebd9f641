package app.lorlaro.mail.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.lorlaro.mail.AppInfo
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.UpdateControl
import app.lorlaro.mail.data.UpdateState
import app.lorlaro.mail.mail.Prefs
import java.io.File
import java.net.URI
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Starts a new instance of the app with `--restarted`. Best-effort: returns whether the new
 * process was spawned.
 */
internal fun relaunch(): Boolean {
    if (Os.mac) {
        val bundle = System.getProperty("lorlaro.bundle")?.let(::File)
            ?.takeIf { it.isDirectory } ?: return false
        return runCatching {
            // `open -n` starts a new instance even if one is already running. Arguments after
            // `--args` go to the app.
            ProcessBuilder("/usr/bin/open", "-n", bundle.path, "--args", "--restarted").start()
        }.isSuccess
    }
    // Outside macOS, relaunch needs Lorlaro.exe in this directory. Otherwise it returns false.
    val home = System.getProperty("lorlaro.home")?.let(::File) ?: return false
    val exe = File(home, "Lorlaro.exe").takeIf(File::exists) ?: return false
    return runCatching {
        ProcessBuilder(exe.path, "--restarted").directory(home).start()
    }.isSuccess
}

/**
 * [UpdateControl] over [UpdateEngine] and the signed feed in [UpdateConfig]. The install lives in
 * `lorlaro.home` (the launcher's folder, set by the launcher); a run without it still checks the
 * feed but cannot install.
 */
class DesktopUpdates(private val prefs: Prefs) : UpdateControl {
    private val home = System.getProperty("lorlaro.home")?.let(::File)
    private val engine = UpdateEngine(
        home = home ?: File(dataDir(), "updates"),
        // The running jar sits in versions/<version>/app/.
        appDir = File(DesktopUpdates::class.java.protectionDomain.codeSource.location.toURI()).parentFile.parentFile,
        currentCode = AppInfo.versionCode,
        feed = URI(UpdateConfig.FEED),
        keys = UpdateConfig.KEYS,
        platform = Os.feedPlatform,
    )
    private val lastCheck get() = prefs.get("updates.lastCheck")?.toLongOrNull() ?: 0L
    private var manifest: UpdateEngine.Manifest? = null

    override var state: UpdateState by mutableStateOf(UpdateState.Idle(lastCheck))
        private set
    override val host: String = engine.feed.host
    override var automatic: Boolean
        get() = prefs.get("updates.automatic") != "false"
        set(v) = prefs.put("updates.automatic", v.toString())

    /** Once the repo has loaded: mark this version as started, report an update that was rolled
     *  back, and check the feed when checks are automatic. */
    fun check(app: AppState) {
        if (engine.runningVersion() != null) runCatching { engine.confirmAndClean() }
        engine.failedVersion()?.let { app.err("Version $it didn't start, so Lorlaro went back to ${AppInfo.versionName}.") }
        if (automatic) check()
    }

    /** Checks again once a day while checks are automatic. */
    fun start() {
        appScope.launch { while (true) { delay(24 * 3_600_000L); if (automatic) check() } }
    }

    override fun check() {
        if (state is UpdateState.Checking || state is UpdateState.Downloading) return
        state = UpdateState.Checking
        appScope.launch {
            state = try {
                val m = withContext(Dispatchers.IO) { engine.fetchManifest() }
                val now = System.currentTimeMillis().also { prefs.put("updates.lastCheck", it.toString()) }
                if (m.versionCode <= engine.currentCode) UpdateState.UpToDate(now)
                else UpdateState.Available(m.version, m.notes, (m.files.sumOf { it.gz } / 1_000_000L).toInt() + 1)
                    .also { manifest = m }
            } catch (e: Exception) {
                System.err.println("Lorlaro: update check: ${e.message}")
                UpdateState.Failed(e.message ?: "The update check failed.", lastCheck)
            }
        }
    }

    override fun download() {
        val m = manifest ?: return
        if (home == null) {
            state = UpdateState.Failed("This copy of Lorlaro wasn't started by its launcher, so it can't install updates.", lastCheck)
            return
        }
        state = UpdateState.Downloading(m.version, 0L, 0L)
        appScope.launch {
            state = try {
                withContext(Dispatchers.IO) {
                    engine.prepare(m, { done, total -> state = UpdateState.Downloading(m.version, done, total) })
                }
                UpdateState.Ready(m.version, m.notes)
            } catch (e: Exception) {
                UpdateState.Failed(e.message ?: "The download failed.", lastCheck)
            }
        }
    }

    /** Activates the prepared version and starts it in place of this process. */
    override fun restart() {
        val m = manifest ?: return
        state = UpdateState.Installing(m.version)
        appScope.launch {
            val done = runCatching { withContext(Dispatchers.IO) { engine.activate(m) } }
            done.exceptionOrNull()?.let { state = UpdateState.Failed(it.message ?: "The update failed.", lastCheck); return@launch }
            // The new process must not find this one still holding the single-instance port.
            SingleInstance.release()
            if (relaunch()) exitProcess(0)
            state = UpdateState.Failed("The update is installed. Start Lorlaro again to use it.", lastCheck)
        }
    }
}
