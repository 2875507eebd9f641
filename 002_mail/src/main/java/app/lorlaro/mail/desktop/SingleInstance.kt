package app.lorlaro.mail.desktop

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * Single-instance guard over localhost. The listening port is stored in a file called
 * "instance.port" in the data dir; a later launch connects to it and hands over its message.
 */
object SingleInstance {
    /** Called for every line received from a later launch. */
    @Volatile var onMessage: ((String) -> Unit) = { }

    private var server: ServerSocket? = null
    private var portFile: File? = null

    /**
     * Tries to become the running instance.
     *
     * @return false if another instance accepted [message] (or "show" when it is null),
     * true otherwise; the running instance then listens for later launches.
     */
    fun claim(dir: File, message: String?): Boolean {
        val pf = File(dir, "instance.port")
        // A missing, unreadable or non-numeric port file skips the handover and this launch
        // becomes the running instance.
        pf.takeIf { it.exists() }?.readText()?.trim()?.toIntOrNull()?.let { port ->
            // Another instance may be running: hand the message over.
            val handedOver = runCatching {
                Socket(InetAddress.getLoopbackAddress(), port).use { socket ->
                    socket.soTimeout = 2000
                    socket.getOutputStream().write(((message ?: "show") + "\n").toByteArray())
                    socket.getInputStream().bufferedReader().readLine() == "ok"
                }
            }.getOrDefault(false)
            // Only an "ok" reply counts as a handover; a refused connection, timeout or other
            // reply falls through to taking over.
            if (handedOver) return false
            // No answer on the stored port: take over.
        }

        val srv = runCatching {
            // Port 0 lets the system pick a free port, and binding to loopback keeps other
            // machines from connecting.
            ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        }.getOrNull() ?: return true // Couldn't bind: run without the guard.
        server = srv
        portFile = pf
        // The port file is written only after binding, so it names a port that is really
        // listening.
        pf.writeText(srv.localPort.toString())
        Thread {
            while (!srv.isClosed) {
                // Closing the server makes accept fail, which ends this loop.
                val socket = runCatching { srv.accept() }.getOrNull() ?: break
                runCatching {
                    socket.use {
                        val line = socket.getInputStream().bufferedReader().readLine() ?: ""
                        // The reply goes out before the callback runs, so a slow handler doesn't
                        // hold up the later launch.
                        socket.getOutputStream().write("ok\n".toByteArray())
                        onMessage(line)
                    }
                }
            }
        }.apply { isDaemon = true; name = "mailclient-instance" }.start()
        return true
    }

    /** Closes the listening socket and deletes the port file. */
    fun release() {
        runCatching { server?.close() }
        runCatching { portFile?.delete() }
    }
}
