package app.lorlaro.mail.mail

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The loopback redirect listener used by [OAuthFlow]. A tiny one-shot HTTP/1.1 server on
 * `127.0.0.1`: answers one request, reads the provider redirect's query, replies with a small
 * HTML page, and closes.
 */
class OAuthLoop {

    /** What the provider redirected the browser to: either an auth `code` or an `error`. */
    data class Callback(val code: String?, val error: String?, val state: String?)

    private var server: ServerSocket? = null
    var port: Int = 0
        private set

    /** Bind the listener. Tries each of [ports] in order; returns false if all are taken. */
    fun start(ports: List<Int> = OAuthFlow.ports): Boolean {
        for (p in ports) {
            // Backlog 1 and an explicit loopback address keep the listener off other interfaces; a
            // port already in use throws, and the next one in the list is tried.
            runCatching { ServerSocket(p, 1, InetAddress.getByName("127.0.0.1")) }.onSuccess {
                server = it
                port = p
                return true
            }
        }
        return false
    }

    /**
     * Accepts exactly one connection (the provider's redirect), parses the query, answers with a
     * friendly page, and returns the result. Gives up after [timeoutMs] or on any failure.
     */
    suspend fun await(timeoutMs: Int = 5 * 60_000): Callback = withContext(Dispatchers.IO) {
        val s = server ?: return@withContext Callback(null, "Sign-in didn't start.", null)
        runCatching {
            // The timeout applies to accept(), so a browser that never comes back makes accept()
            // throw, and that lands in the timeout Callback below.
            s.soTimeout = timeoutMs
            s.accept().use { sock ->
                val reader = BufferedReader(InputStreamReader(sock.getInputStream(), Charsets.UTF_8))
                // First line is the request line: "GET /callback?code=...&state=... HTTP/1.1"
                val request = reader.readLine() ?: ""
                // A request line of "GET /callback?x=1 HTTP/1.1" gives "/callback?x=1"; a missing
                // or malformed line gives "", which yields no params.
                val path = request.split(' ').getOrNull(1) ?: ""
                val query = path.substringAfter('?', "")
                val params = HashMap<String, String>()
                // A repeated key keeps its last value, and a key with no '=' maps to "". A value
                // that fails to decode becomes "" rather than aborting the whole callback.
                query.split('&').filter { it.isNotEmpty() }.forEach { kv ->
                    val key = kv.substringBefore('=')
                    val value = kv.substringAfter('=', "")
                    params[key] = runCatching {
                        URLDecoder.decode(value, "UTF-8")
                    }.getOrDefault("")
                }
                val code = params["code"]
                // error_description is preferred because it is human-readable; the bare error code
                // is only the fallback.
                val error = params["error_description"] ?: params["error"]
                val state = params["state"]

                // Success depends only on a code being present; state is returned unchecked for
                // the caller to compare.
                val ok = code != null
                val html = """
                    <!doctype html><meta name="viewport" content="width=device-width,initial-scale=1">
                    <title>Lorlaro</title>
                    <body style="font-family:system-ui,sans-serif;margin:0;display:flex;min-height:100vh;align-items:center;justify-content:center;background:#FBFBFA;color:#17171A">
                    <div style="text-align:center;padding:32px">
                    <div style="width:56px;height:56px;border-radius:16px;background:#0B0B0C;color:#fff;line-height:56px;font-size:28px;font-weight:700;margin:0 auto 18px">S</div>
                    <h1 style="font-size:20px;margin:0 0 8px">${if (ok) "You're signed in" else "Sign-in failed"}</h1>
                    <p style="color:#66666D;margin:0">${
                        if (ok) "Return to Lorlaro to finish adding the account."
                        else "Nothing was shared. Return to Lorlaro and try again."
                    }</p>
                    </div></body>
                """.trimIndent()
                val out = sock.getOutputStream()
                val body = html.toByteArray(Charsets.UTF_8)
                // Content-Length and Connection: close let the browser finish rendering without
                // waiting for more bytes before the socket is closed.
                out.write(
                    (
                        "HTTP/1.1 200 OK\r\n" +
                        "Content-Type: text/html; charset=utf-8\r\n" +
                        "Content-Length: ${body.size}\r\n" +
                        "Connection: close\r\n\r\n"
                        ).toByteArray(Charsets.US_ASCII),
                )
                out.write(body)
                out.flush()
                Callback(code, error, state)
            }
        }.getOrElse {
            // Any failure, including a read or write error, reports as a timeout.
            Callback(null, "Timed out waiting for the browser to come back.", null)
        }
    }

    fun stop() {
        // Closing the socket makes a pending accept() in await fail, which ends that call with the
        // timeout Callback.
        runCatching { server?.close() }
        server = null
    }
}
