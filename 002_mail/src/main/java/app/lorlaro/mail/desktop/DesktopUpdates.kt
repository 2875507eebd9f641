package app.lorlaro.mail.desktop

import java.io.File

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
