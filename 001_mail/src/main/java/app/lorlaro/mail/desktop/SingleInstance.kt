/*
 * Keeps one live process per config dir. claim first tries to hand the launch message to the port
 * named in the file, and only if no "ok" comes back does it open its own loopback listener and
 * record that port. The listener thread answers each connection and passes its single line to
 * onMessage, and release closes the listener, which ends that thread.
 */
package app.lorlaro.mail.desktop

import java.io.File
import java.net.ServerSocket
import java.net.Socket

/**
 * One running instance per config dir. The running instance listens on a loopback port recorded in
 * `instance.port` inside that dir; a later launch sends its message there and, if the running instance
 * answers "ok", exits. A stale port file (no answer) is reclaimed.
 * Single-instance guard over localhost. The listening port is stored in a file called
 * "instance.port" in the data dir; a later launch connects to it and hands over its message.
 */
object SingleInstance {
    /** Called for every line received from a later launch. */
    /**
     * Runs on the listener thread, not the EDT, and messages arriving before it is set are
     * discarded.
     */
    @Volatile var onMessage: (String) -> Unit = {}

    private var server: ServerSocket? = null
    private var portFile: File? = null

    /**
     * Tries to become the running instance.
     *
     * Returns false when a live instance accepted [message] (or "show" when null), true when this process
     * should keep running; in that case it also starts listening for later launches when it can.
     * @return false if another instance accepted [message] (or "show" when it is null),
     * true otherwise; the running instance then listens for later launches.
     */
    fun claim(dir: File, message: String?): Boolean {
        val pf = File(dir, "instance.port")
        // A missing file or non-numeric content skips the handoff attempt.
        // A missing, unreadable or non-numeric port file skips the handover and this launch
        // becomes the running instance.
        // Another instance may be running: hand the message over.
        val port = pf.takeIf { it.exists() }?.readText()?.trim()?.toIntOrNull()
        // A refused connection, a two-second read timeout or any reply other than ok all count as
        // no live owner.
        // Only an "ok" reply counts as a handover; a refused connection, timeout or other
        // reply falls through to taking over.
        if (port != null && runCatching {
                Socket(java.net.InetAddress.getLoopbackAddress(), port).use { s ->
                    s.soTimeout = 2000
                    s.getOutputStream().write(((message ?: "show") + "\n").toByteArray())
                    s.getInputStream().bufferedReader().readLine() == "ok"
                }
            }.getOrDefault(false)
        ) return false                       // a live instance answered and handles the message
        // No live owner (stale/absent port file) → listen so a later launch can hand off.
        // No answer on the stored port: take over.
        // Port 0 lets the system pick a free port, and binding to loopback keeps other
        // machines from connecting.
        val ss = runCatching { ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress()) }.getOrNull()
            ?: return true                       // can't open a port; don't block startup
        server = ss; portFile = pf
        // The port file is written only after binding, so it names a port that is really
        // listening.
        pf.writeText(ss.localPort.toString())
        Thread {
            while (!ss.isClosed) {
                // Closing the server makes accept fail, which ends this loop.
                val c = runCatching { ss.accept() }.getOrNull() ?: break
                runCatching {
                    c.use { s ->
                        val line = s.getInputStream().bufferedReader().readLine() ?: ""
                        // The reply goes out before onMessage runs, so the new launch exits
                        // whatever handling does; a client that sends nothing yields an empty
                        // line.
                        // The reply goes out before the callback runs, so a slow handler doesn't
                        // hold up the later launch.
                        s.getOutputStream().write("ok\n".toByteArray())
                        onMessage(line)
                    }
                }
            }
        }.apply { isDaemon = true; name = "lorlaro-instance" }.start()
        return true
    }

    /** Closes the listening socket and deletes the port file. */
    /** Closes the listener and deletes the port file, ignoring failures. */
    fun release() {
        runCatching { server?.close() };
        runCatching { portFile?.delete() }
    }
}
