package app.lorlaro.mail.desktop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.win32.StdCallLibrary
import java.awt.Desktop
import java.awt.Window
import java.io.File
import kotlin.reflect.KClass

/**
 * OS-specific desktop helpers: the 12/24-hour clock preference, revealing a file
 * in the file manager, screen-capture exclusion and Windows Hello user verification.
 */
object WinSystem {

    /**
     * Computed once when the object is initialised.
     */
    private val windows = Os.windows

    // `defaults read` spawns a process, so the macOS answer is cached for a minute
    // while still picking up a changed preference.
    private var macClock: Pair<Long, Boolean>? = null

    /**
     * Whether the OS clock uses a 24-hour format. Windows reads the sShortTime registry
     * setting (H -> 24-hour); macOS reads `AppleICUForce24HourTime` via `defaults` and
     * otherwise falls back to the locale's short time pattern; other systems report false.
     */
    fun uses24h(): Boolean {
        if (Os.mac) {
            val cached = macClock
            // A cached answer younger than 60,000 ms is reused; an older one is read again.
            if (cached != null && System.currentTimeMillis() - cached.first < 60_000L)
                return cached.second
            val forced = runCatching {
                ProcessBuilder("/usr/bin/defaults", "read", "-g", "AppleICUForce24HourTime")
                    .redirectErrorStream(true).start()
                    .let { p -> p.inputStream.reader().readText().trim().also { p.waitFor() } }
            }.getOrNull()
            // With stderr merged, an unset key prints an error instead of "1" or "0", which falls
            // through to the locale pattern.
            val v = when (forced) {
                "1" -> true
                "0" -> false
                else -> java.time.format.DateTimeFormatterBuilder
                    .getLocalizedDateTimePattern(null, java.time.format.FormatStyle.SHORT,
                        java.time.chrono.IsoChronology.INSTANCE, java.util.Locale.getDefault())
                    .contains('H')
            }
            macClock = System.currentTimeMillis() to v
            return v
        }

        if (!windows) return false
        // A missing value or registry failure counts as 12-hour.
        val pattern = runCatching {
            Advapi32Util.registryGetStringValue(
                WinReg.HKEY_CURRENT_USER, "Control Panel\\International", "sShortTime")
        }.getOrNull() ?: return false
        // Uppercase H is the 24-hour field, so "HH:mm" gives true and "h:mm tt" gives false.
        return pattern.contains('H')
    }

    /** Reveal a file in the OS file manager. */
    fun showInExplorer(f: File) {
        if (windows) {
            // "/select," goes as its own argument ahead of the path, the form explorer.exe takes
            // to select a file.
            runCatching { ProcessBuilder("explorer.exe", "/select,", f.absolutePath).start() }
        } else if (Os.mac) {
            runCatching { ProcessBuilder("/usr/bin/open", "-R", f.absolutePath).start() }
        } else {
            // No portable "reveal" on Linux: open the containing folder.
            runCatching { Desktop.getDesktop().open(f.parentFile) }
        }
    }

    /**
     * Ask the OS to omit this window from screen capture. No-op anywhere but Windows.
     * Best effort even there: the content is not encrypted, only concealed from
     * ordinary capture.
     */
    fun excludeFromCapture(w: Window, on: Boolean) {
        if (!windows) return
        runCatching {
            val hwnd = WinDef.HWND(Native.getWindowPointer(w))
            User32Ex.I?.SetWindowDisplayAffinity(hwnd, if (on) 0x00000011 else 0)  // exclude ; none
        }
    }

    /** Minimal user32 binding; [I] is null when the library cannot be loaded. */
    private interface User32Ex : StdCallLibrary {
        fun SetWindowDisplayAffinity(hWnd: WinDef.HWND, dwAffinity: Int): Boolean

        companion object {
            /**
             * A load failure gives null instead of an exception at first use.
             */
            val I: User32Ex? = runCatching { Native.load("user32", User32Ex::class.java) }.getOrNull()
        }
    }

    /** Whether Windows Hello can verify the current user; always false off Windows. */
    fun canVerifyUser(): Boolean = windows && helloAvailable

    /** Probed once: the answer does not change at runtime. */
    private val helloAvailable: Boolean by lazy {
        // The result counts only when the printed enum name ends with "Available"; any other text
        // or any exception gives false.
        if (!windows) false else runCatching {
            // HELLO_PREFIX declares the WinRT interop helper used below.
            runPowerShell(HELLO_PREFIX + """Await ([Windows.Security.Credentials.UI.UserConsentVerifier]::CheckAvailabilityAsync()) ([Windows.Security.Credentials.UI.UserConsentVerifierAvailability])""")
                .trim().endsWith("Available")
        }.getOrDefault(false)
    }

    /** The WinRT -> IAsyncOperation<T> -> Task<T> -> .Result chain that both Hello calls
     * reuse: awaiting stays behind a synchronous PowerShell wait. */
    private const val HELLO_PREFIX = "Add-Type -AssemblyName System.Runtime.WindowsRuntime;" +
        "[Windows.Security.Credentials.UI.UserConsentVerifier,Windows.Security.Credentials.UI,ContentType=WindowsRuntime]|Out-Null;" +
        "\$asTask=([System.WindowsRuntimeSystemExtensions].GetMethods()|" +
        "?{\$_.Name -eq 'AsTask' -and \$_.GetParameters().Count -eq 1 -and " +
        "\$_.GetParameters()[0].ParameterType.Name -eq 'IAsyncOperation`1'})[0];" +
        "Function Await(\$op,\$type){\$t=\$asTask.MakeGenericMethod(\$type).Invoke(\$null,@(\$op));\$t.Wait(-1)|Out-Null;\$t.Result};"

    // Referenced so these JNA classes stay in the shrunk build.
    @Suppress("unused")
    private val keep: List<KClass<out Any>> = listOf(User32::class, Pointer::class)

    /** Shows the Windows Hello dialog and returns true only when the user is verified.
     * Blocks until the user responds. False means "not verified" (cancelled, failed,
     * or no Hello configured) and must never be treated as proceed. */
    fun verifyUser(message: String): Boolean {
        // Off Windows there is no verifier, and false keeps the "not verified" meaning.
        if (!windows) return false
        // PowerShell also ends single-quoted strings at typographic single quotes.
        val msg = message.replace(Regex("['\u2018\u2019\u201A\u201B]")) { it.value + it.value }
        // Any exception, including a failed process start, gives false, so nothing here can let an
        // unverified user through.
        return runCatching {
            runPowerShell(HELLO_PREFIX + "Await ([Windows.Security.Credentials.UI.UserConsentVerifier]::RequestVerificationAsync('$msg')) ([Windows.Security.Credentials.UI.UserConsentVerificationResult])")
                .trim().endsWith("Verified")
        }.getOrDefault(false)
    }

    /** Run a PowerShell script and return its combined output, read as UTF-8.
     * No execution-policy override is passed. */
    private fun runPowerShell(script: String): String {
        // With stderr merged into stdout, a PowerShell error becomes the returned text, and
        // callers then fail their endsWith check and answer false.
        val p = ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", script)
            .redirectErrorStream(true).start()
        // The output is read to the end before waitFor(), so a full pipe buffer cannot leave the
        // child blocked on a write while this thread waits for it to exit.
        val out = p.inputStream.reader().readText()
        p.waitFor()
        return out
    }
}
