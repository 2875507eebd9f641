/*
 * Creates a Start menu shortcut to the Lorlaro launcher by running an embedded PowerShell script.
 * add finds the launcher and PowerShell, passes the script Base64-encoded and the target path in
 * an environment variable, then runs PowerShell hidden with its output discarded. It waits at most
 * 15 seconds and maps the script's exit codes 0, 3 and 4 to success or specific IOException
 * messages.
 */
package app.lorlaro.mail.desktop

import java.io.File
import java.io.IOException
import java.util.Base64
import java.util.concurrent.TimeUnit

/** Adds a Lorlaro shortcut to the Start menu Programs folder through Windows PowerShell. */
object StartShortcut {
    /**
     * The shortcut is saved under a temporary name and then moved into place, so Lorlaro.lnk only
     * appears once it is complete. An existing shortcut counts as success only if it has the same
     * target and no arguments.
     */
    private val script = """
${'$'}ErrorActionPreference = 'Stop'
${'$'}folder = [Environment]::GetFolderPath('Programs')
if (-not ${'$'}folder) { exit 4 }
${'$'}target = ${'$'}env:LORLARO_SHORTCUT_TARGET
${'$'}destination = Join-Path ${'$'}folder 'Lorlaro.lnk'
${'$'}shell = New-Object -ComObject WScript.Shell
if (Test-Path -LiteralPath ${'$'}destination) {
    ${'$'}link = ${'$'}shell.CreateShortcut(${'$'}destination)
    if (${'$'}link.TargetPath -eq ${'$'}target -and -not ${'$'}link.Arguments) { exit 0 }
    exit 3
}
${'$'}temp = Join-Path ${'$'}folder ([Guid]::NewGuid().ToString() + '.lnk')
try {
    ${'$'}link = ${'$'}shell.CreateShortcut(${'$'}temp)
    ${'$'}link.TargetPath = ${'$'}target
    ${'$'}link.WorkingDirectory = [IO.Path]::GetDirectoryName(${'$'}target)
    ${'$'}link.Description = 'Lorlaro'
    ${'$'}link.Save()
    [IO.File]::Move(${'$'}temp, ${'$'}destination)
} finally {
    if (Test-Path -LiteralPath ${'$'}temp) { Remove-Item -LiteralPath ${'$'}temp }
}
""".trimIndent()

    fun add() {
        // The launcher must exist as a file named Lorlaro.exe in the folder given by the
        // lorlaro.home property; it is canonicalised before use.
        val launcher = System.getProperty("lorlaro.home")
            ?.let(::File)?.resolve("Lorlaro.exe")?.canonicalFile
            ?.takeIf(File::isFile)
            ?: throw IOException("Couldn't find the Lorlaro launcher. Open Lorlaro from its extracted folder first.")
        // Uses the full path under SystemRoot instead of looking PowerShell up on PATH.
        val powershell = File(
            System.getenv("SystemRoot") ?: throw IOException("Couldn't find Windows PowerShell."),
            "System32/WindowsPowerShell/v1.0/powershell.exe"
        )
        // -EncodedCommand expects Base64 of UTF-16LE text, which lets the multi-line script go as
        // one argument with no quoting.
        val encoded = Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE))
        // The target path goes in through LORLARO_SHORTCUT_TARGET instead of the script text, so
        // characters in the path are never parsed as PowerShell.
        val process = ProcessBuilder(
            powershell.path,
            "-NoLogo", "-NoProfile", "-NonInteractive",
            "-WindowStyle", "Hidden",
            "-EncodedCommand", encoded
        ).redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .apply { environment()["LORLARO_SHORTCUT_TARGET"] = launcher.path }
            .start()
        // On timeout the process is killed before throwing, so no hidden PowerShell is left
        // running.
        if (!process.waitFor(15, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            throw IOException("Creating the Start menu shortcut took too long.")
        }
        // Codes 3 and 4 come from the script's explicit exit statements; any other nonzero code is
        // reported with its value.
        when (process.exitValue()) {
            0 -> return
            3 -> throw IOException("A different Lorlaro shortcut is already in Start. Rename or move it first.")
            4 -> throw IOException("Couldn't find your Start menu Programs folder.")
            else -> throw IOException("Couldn't create the Start menu shortcut (Windows exit code ${process.exitValue()}).")
        }
    }
}
