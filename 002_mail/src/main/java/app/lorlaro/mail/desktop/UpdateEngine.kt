package app.lorlaro.mail.desktop

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Duration
import java.util.Base64
import java.util.zip.GZIPInputStream
import org.json.JSONObject

/**
 * Downloads, verifies and activates a new version — the complete process of an update.
 *
 * A new version only becomes active once all of its files are downloaded and each one is
 * verified against its SHA-256 hash, so an aborted or damaged download leaves the running
 * version alone. Activation writes current.txt by an atomic rename.
 *
 * Layout under [home]:
 * ```
 * Lorlaro.exe              launcher
 * Lorlaro.exe.old          the previous launcher after a swap, deleted by [confirmAndClean]
 * versions/<x.y.z>/         unpacked, verified versions
 * versions/<x.y.z>.partial/ a version being prepared; renamed to <x.y.z> once complete
 * versions/current.txt      active version
 * versions/previous.txt     version that ran before the last activation
 * ```
 *
 * All paths and the HTTP client are parameters.
 */
class UpdateEngine(
    /** Where the launcher lives; parent of `versions/` by default. */
    val home: File,
    /** Folder of the running app; compared against `versions/` to find the running version. */
    val appDir: File,
    val currentCode: Int,
    val feed: URI,
    private val keys: List<String>,
    private val allowHttp: Boolean = false,
    private val http: HttpClient = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(20))
        .build(),
    private val userAgent: String = "Lorlaro",
    /** Must match the `platform` field of the manifest this engine is willing to accept. */
    val platform: String = "windows-x64",
    /** Folder holding the unpacked versions. */
    val versions: File = File(home, "versions"),
) {
    /**
     * Every platform name starting with "mac" gets the macOS behaviour: no launcher swap, a
     * different runtime file and exec bits.
     */
    private val mac = platform.startsWith("mac")

    /** Runtime file every manifest for this platform must contain. */
    private val javaPath = if (mac) "runtime/lib/libjli.dylib" else "runtime/bin/javaw.exe"

    init {
        require(feed.scheme == "https" || (allowHttp && feed.scheme == "http")) {
            "Update feed must use https"
        }
    }

    data class Entry(
        val path: String,
        val sha256: String,
        /** Unpacked size in bytes. */
        val size: Long,
        val gz: Long,
        /** Number of `files/<sha256>.gz.<n>` pieces; 0 = one `files/<sha256>.gz`. */
        val parts: Int = 0,
    )

    data class Manifest(
        val version: String,
        val versionCode: Int,
        val published: String,
        val notes: String,
        val files: List<Entry>,
        /** Launcher swap; on macOS null. */
        val launcher: Entry?,
        /** Exactly the bytes that were signature-verified. */
        val raw: ByteArray,
    ) {
        /**
         * This is the unpacked size, which the free-space check uses, while download progress uses
         * gz sizes.
         */
        val totalSize get() = files.sumOf { it.size } + (launcher?.size ?: 0L)
    }

    class UpdateException(message: String, cause: Throwable? = null) : IOException(message, cause)

    // ---------------------------------------------------------------------------------------
    // Manifest and signature
    // ---------------------------------------------------------------------------------------

    fun fetchManifest(): Manifest {
        val body = get(feed, 1_000_000)
        val sig = get(URI("$feed.sig"), 10_000)
        return parse(body, String(sig, Charsets.US_ASCII).trim())
    }

    fun parse(body: ByteArray, sigB64: String): Manifest {
        // Bad base64 in the signature fails here, before any key is tried.
        val sig = runCatching { Base64.getDecoder().decode(sigB64) }.getOrNull()
            ?: throw UpdateException("The update's signature is damaged.")
        // Any one listed key is enough. A key that fails to decode or verify counts as not
        // matching, so old and new keys can be listed side by side.
        val verified = keys.any { key ->
            runCatching {
                val pub = KeyFactory.getInstance("Ed25519")
                    .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(key)))
                Signature.getInstance("Ed25519").run {
                    initVerify(pub)
                    update(body)
                    verify(sig)
                }
            }.getOrDefault(false)
        }
        if (!verified) throw UpdateException("The update isn't signed by Lorlaro, so it was ignored.")
        // The JSON is parsed only after the signature check, so unverified bytes never reach the
        // parser.
        val m = runCatching { JSONObject(String(body, Charsets.UTF_8)) }.getOrNull()
            ?: throw UpdateException("The update information is damaged.")
        if (m.optInt("format") != 1)
            throw UpdateException("This update needs a newer Lorlaro. Download it from mailapp.example.")
        if (m.optString("platform") != platform)
            throw UpdateException("The update is for a different system.")
        val version = m.optString("version")
        if (!VERSION.matches(version)) throw UpdateException("The update information is damaged.")
        val files = m.optJSONArray("files") ?: throw UpdateException("The update information is damaged.")
        // Every entry goes through entry(), and one rejected entry rejects the whole manifest.
        val entries = (0 until files.length()).map { entry(files.getJSONObject(it)) }
        // A manifest without the runtime and an app jar can't produce a runnable version.
        if (entries.none { it.path == javaPath } ||
            entries.none { it.path.startsWith("app/") && it.path.endsWith(".jar") }) {
            throw UpdateException("The update is incomplete, so it was ignored.")
        }
        // Windows folds case — two paths that only differ in case would map two entries
        // onto the same file.
        if (entries.map { it.path.lowercase() }.toSet().size != entries.size)
            throw UpdateException("The update information is damaged.")
        return Manifest(
            version = version,
            versionCode = m.optInt("versionCode"),
            published = m.optString("published"),
            notes = m.optString("notes"),
            files = entries,
            launcher = if (mac) null else m.optJSONObject("launcher")
                ?.let { entry(it.put("path", "Lorlaro.exe"), launcher = true) },
            raw = body,
        )
    }

    private fun entry(o: JSONObject, launcher: Boolean = false): Entry {
        val path = o.optString("path")
        val sha = o.optString("sha256").lowercase()
        val size = o.optLong("size", -1)
        val gz = o.optLong("gz", -1)
        val parts = o.optInt("parts", 0)
        // The piece count is limited to 0..64; 0 means a single unsplit file.
        if (parts !in 0..64) throw UpdateException("The update information is damaged.")
        // Sizes must lie between 0 and 2,000,000,000 bytes, so a damaged manifest can't announce
        // unbounded downloads.
        val ok = (if (launcher) path == "Lorlaro.exe" else safePath(path)) &&
            SHA.matches(sha) && size >= 0 && gz >= 0 &&
            size <= 2_000_000_000L && gz <= 2_000_000_000L
        if (!ok) throw UpdateException("The update information is damaged.")
        return Entry(path, sha, size, gz, parts)
    }

    // ---------------------------------------------------------------------------------------
    // Preparing files
    // ---------------------------------------------------------------------------------------

    /** True when an update can be installed here (the versions folder is writable). */
    fun canInstall(): Boolean = runCatching {
        versions.mkdirs()
        File(versions, ".write-test").run { writeText("x"); delete() }
    }.getOrDefault(false)

    /**
     * Downloads the new version completely and hash-verifies it under `versions/<x.y.z>`.
     * Files that are already correct (from an earlier attempt, or an identical copy in the
     * running version) are reused. Activation is a separate [activate] step.
     */
    fun prepare(
        m: Manifest,
        progress: (Long, Long) -> Unit = { _, _ -> },
        cancelled: () -> Boolean = { false },
    ): File {
        if (m.versionCode <= currentCode) throw UpdateException("This version is already installed.")
        if (!canInstall()) {
            throw UpdateException(
                if (mac) "Lorlaro can't write to ${versions.path}. Download the new version from mailapp.example."
                else "Lorlaro can't write to its folder (${home.path}). Move it to a folder in your user profile, or download the new version from mailapp.example.")
        }
        val root = File(versions, m.version)
        // The ready marker is only ever written inside the .partial folder before the rename. Its
        // presence under the real name means the version is complete.
        if (File(root, "ready").exists()) return root      // already prepared
        val part = File(versions, "${m.version}.partial")
        part.mkdirs()
        // usableSpace is 0 when unknown; the check is skipped then.
        val free = versions.usableSpace
        // Free space must be about 10% above the unpacked total; for example, a 500 MB update
        // needs about 550 MB free. A usableSpace of 0 skips the check.
        if (free in 1 until m.totalSize * 11 / 10)
            throw UpdateException("Not enough free disk space for the update (needs about ${m.totalSize / 1_000_000} MB).")
        val needed = m.files.filter { e ->
            val f = File(part, e.path)
            // A file left from an earlier attempt is kept only when both its length and its hash
            // match.
            if (f.length() == e.size && sha256(f) == e.sha256) { markExec(f, e.path); false }
            else {
                // Unchanged file from the running version: hardlink instead of downloading —
                // only changed files are downloaded.
                val reuse = File(appDir, e.path)
                if (reuse.length() == e.size && sha256(reuse) == e.sha256) {
                    f.parentFile.mkdirs()
                    // The old file is deleted first because createLink fails when the target
                    // already exists.
                    f.delete()
                    if (runCatching { Files.createLink(f.toPath(), reuse.toPath()) }.isFailure)
                        Files.copy(reuse.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING)
                    // The result of the link or copy is hashed again. On a mismatch the entry
                    // falls through and is downloaded.
                    if (sha256(f) == e.sha256) { markExec(f, e.path); return@filter false }
                }
                true
            }
        }
        // sha256 returns null for a missing launcher, which never equals a hash, so a missing
        // launcher is always replaced.
        val launcherSwap = m.launcher?.takeIf { sha256(File(home, "Lorlaro.exe")) != it.sha256 }
        // The new launcher is staged inside the version folder; [activate] swaps it in.
        val launcherNew = File(part, "Lorlaro.exe.new")
        val launcherReady = launcherSwap != null &&
            launcherNew.length() == launcherSwap.size && sha256(launcherNew) == launcherSwap.sha256
        // A launcher already staged and verified from an earlier attempt isn't downloaded again.
        val queue = needed + listOfNotNull(launcherSwap?.takeIf { !launcherReady })
        // Progress is counted in compressed bytes, the same unit that download() reports.
        val total = queue.sumOf { it.gz }
        var done = 0L
        progress(0, total)
        for (e in queue) {
            // Cancelling is only checked between files. Finished files stay in .partial and are
            // reused by the next attempt.
            if (cancelled()) throw UpdateException("Update cancelled.")
            val dest = if (e.path == "Lorlaro.exe") launcherNew else File(part, e.path)
            download(e, dest) { got -> progress(done + got, total) }
            markExec(dest, e.path)
            done += e.gz
            progress(done, total)
        }
        // Stray files of an aborted attempt must not end up in the version folder; empty
        // folders are removed too.
        val keep = m.files.mapTo(HashSet()) { File(part, it.path).canonicalPath } +
            launcherNew.canonicalPath
        for (f in part.walkBottomUp()) {
            if (f.isFile && f.canonicalPath !in keep) f.delete()
            else if (f.isDirectory && f != part && f.list()?.isEmpty() == true) f.delete()
        }
        // The exact signed bytes are stored next to the files.
        File(part, "manifest.json").writeBytes(m.raw)
        File(part, "ready").writeText(m.versionCode.toString())
        // Atomic publication: only now does the version exist under its real name.
        if (root.exists()) root.deleteRecursively()
        // ATOMIC_MOVE either publishes the complete folder or throws, so nothing half-moved
        // appears under the real name.
        Files.move(part.toPath(), root.toPath(), StandardCopyOption.ATOMIC_MOVE)
        return root
    }

    /** On macOS the runtime's binaries need the exec bit, which freshly written files lack. */
    private fun markExec(f: File, path: String) {
        // Everything in runtime/bin plus lib/jspawnhelper.
        if (mac && (path.startsWith("runtime/bin/") || path == "runtime/lib/jspawnhelper"))
            f.setExecutable(true, false)
    }

    /**
     * Makes a prepared version the active one: records the running version in previous.txt,
     * swaps in the new launcher if there is one, then points current.txt at the new version.
     * Fails before touching anything when preparation is incomplete.
     */
    fun activate(m: Manifest) {
        val root = File(versions, m.version)
        if (!File(root, "ready").exists()) throw UpdateException("The update isn't complete yet.")
        val running = runningVersion()
        // previous.txt is written before current.txt, so it always names the version to
        // roll back to.
        writeAtomic(File(versions, "previous.txt"), running ?: "")
        val launcherNew = File(root, "Lorlaro.exe.new")
        if (launcherNew.exists()) {
            val exe = File(home, "Lorlaro.exe")
            val old = File(home, "Lorlaro.exe.old")
            old.delete()
            // The current launcher is moved aside first, so the copy never writes over a file that
            // may still be open.
            if (exe.exists()) Files.move(exe.toPath(), old.toPath(), StandardCopyOption.REPLACE_EXISTING)
            runCatching { Files.copy(launcherNew.toPath(), exe.toPath(), StandardCopyOption.REPLACE_EXISTING) }
                .onFailure { e ->
                    // Put the old launcher back so Lorlaro.exe isn't left missing.
                    if (old.exists())
                        Files.move(old.toPath(), exe.toPath(), StandardCopyOption.REPLACE_EXISTING)
                    throw UpdateException("Couldn't replace Lorlaro.exe.", e)
                }
        }
        // current.txt is written last. Until this line the next start still uses the old version.
        writeAtomic(File(versions, "current.txt"), m.version)
    }

    /** Version the running app lives in, or null when started outside versions/. */
    fun runningVersion(): String? =
        if (appDir.canonicalFile.parentFile == versions.canonicalFile) appDir.name else null

    /**
     * Marks the running version as started successfully and removes every version folder
     * except the running, current and previous ones; unfinished `.partial` folders stay.
     */
    fun confirmAndClean() {
        // The ok marker shows that this version started. failedVersion() treats a missing marker
        // as a failed start.
        runningVersion()?.let { File(File(versions, it), "ok").writeText("ok") }
        // runningVersion() may be null, and read() returns null for a missing or unreadable file.
        // setOfNotNull drops these.
        val keep = setOfNotNull(runningVersion(), read(File(versions, "current.txt")),
            read(File(versions, "previous.txt")))
        versions.listFiles()?.forEach { f ->
            if (f.isDirectory && f.name !in keep && !f.name.endsWith(".partial"))
                f.deleteRecursively()
        }
        File(home, "Lorlaro.exe.old").delete()
    }

    // ---------------------------------------------------------------------------------------
    // Rollback guard
    // ---------------------------------------------------------------------------------------

    /**
     * The version in current.txt when it isn't the running one, has no `ok` marker and
     * was tried at least twice; otherwise null.
     */
    fun failedVersion(): String? {
        val cur = read(File(versions, "current.txt")) ?: return null
        // If the version in current.txt is the one running, it started and isn't treated as
        // failed.
        if (cur == runningVersion()) return null
        val d = File(versions, cur)
        // A missing or non-numeric tries file counts as 0 tries.
        val tries = read(File(d, "tries"))?.toIntOrNull() ?: 0
        return cur.takeIf { d.isDirectory && !File(d, "ok").exists() && tries >= 2 }
    }

    // ---------------------------------------------------------------------------------------
    // Network and integrity
    // ---------------------------------------------------------------------------------------

    private fun request(u: URI) = HttpRequest.newBuilder(u)
        .timeout(Duration.ofSeconds(60))
        .header("User-Agent", userAgent)
        .header("Cache-Control", "no-cache")
        .GET().build()

    /** Feed is https — that holds for every real hop, no matter how often the client redirects. */
    private fun checkScheme(u: URI) {
        require(u.scheme == "https" || (allowHttp && u.scheme == "http")) {
            throw UpdateException("Refusing a non-https update address.")
        }
    }

    private fun get(u: URI, limit: Int): ByteArray {
        checkScheme(u)
        val resp = try {
            http.send(request(u), HttpResponse.BodyHandlers.ofInputStream())
        } catch (e: Exception) {
            // The message names the feed host even when the failing request went to another
            // address.
            throw UpdateException("Couldn't reach ${feed.host}. Check your connection.", e)
        }
        // After redirects the final address is checked again, because the client follows them on
        // its own.
        resp.uri()?.let { checkScheme(it) }
        when (resp.statusCode()) {
            200 -> return resp.body().use { it.readLimited(limit) }
            404 -> { resp.body().close(); throw UpdateException("No update information on ${feed.host} yet.") }
            else -> { resp.body().close(); throw UpdateException("${feed.host} answered ${resp.statusCode()}.") }
        }
    }

    /** Downloads the gz parts of [e], unpacks and hashes them, and only then moves the result to [out]. */
    private fun download(e: Entry, out: File, onBytes: (Long) -> Unit) {
        out.parentFile.mkdirs()
        // Compressed bytes go to their own temp file; [onBytes] counts them against e.gz.
        val gzTmp = File(out.parentFile, "${out.name}.gz.dl")
        val tmp = File(out.parentFile, "${out.name}.dl")
        gzTmp.delete()
        // With parts = 3, the pieces are <sha256>.gz.0, <sha256>.gz.1 and <sha256>.gz.2, appended
        // in that order.
        val names = if (e.parts == 0) listOf("${e.sha256}.gz")
            else (0 until e.parts).map { "${e.sha256}.gz.$it" }
        var raw = 0L
        try {
            gzTmp.outputStream().buffered(65536).use { o ->
                for (name in names) {
                    // The pieces live in a files/ folder one level above the feed's folder, and
                    // are named by content hash.
                    val u = feed.resolve("../files/$name")
                    checkScheme(u)
                    val resp = try {
                        http.send(request(u), HttpResponse.BodyHandlers.ofInputStream())
                    } catch (x: Exception) {
                        throw UpdateException("The download stopped. It continues where it left off next time.", x)
                    }
                    resp.uri()?.let { checkScheme(it) }
                    if (resp.statusCode() != 200) {
                        resp.body().close()
                        throw UpdateException("A file of the update is missing on ${feed.host} (${resp.statusCode()}).")
                    }
                    resp.body().use { i ->
                        val buf = ByteArray(65536)
                        while (true) {
                            val n = try { i.read(buf) }
                                catch (x: IOException) { throw UpdateException("The download stopped. It continues where it left off next time.", x) }
                            if (n < 0) break
                            raw += n
                            // raw adds up across all pieces, so the pieces together must total
                            // exactly e.gz.
                            if (raw > e.gz) throw UpdateException("A file of the update is larger than expected.")
                            o.write(buf, 0, n)
                            onBytes(raw)
                        }
                    }
                }
            }
            if (raw != e.gz) throw UpdateException("A file of the update is incomplete. Try again later.")
            val md = MessageDigest.getInstance("SHA-256")
            var written = 0L
            try {
                GZIPInputStream(gzTmp.inputStream().buffered(65536), 65536).use { gz ->
                    tmp.outputStream().buffered(65536).use { o ->
                        val buf = ByteArray(65536)
                        while (true) {
                            val n = gz.read(buf)
                            if (n < 0) break
                            written += n
                            // The unpacked size is capped while streaming, so a small gzip can't
                            // expand beyond e.size on disk.
                            if (written > e.size) throw UpdateException("A file of the update is larger than expected.")
                            md.update(buf, 0, n)
                            o.write(buf, 0, n)
                        }
                    }
                }
            } catch (x: UpdateException) {
                throw x
            } catch (x: Exception) {
                throw UpdateException("A downloaded file is damaged. Try again later.", x)
            }
            // Both the length and the hash must match. A matching hash with a wrong size is still
            // rejected.
            if (written != e.size || hex(md.digest()) != e.sha256)
                throw UpdateException("A downloaded file didn't match, so the update was stopped. Try again later.")
            // Publish to its real name only once verified — a finished file can never be half written.
            Files.move(tmp.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING)
        } finally {
            gzTmp.delete()
            tmp.delete()
        }
    }

    companion object {
        private val VERSION = Regex("^[0-9][0-9A-Za-z.\\-]{0,31}$")
        private val SHA = Regex("^[0-9a-f]{64}$")
        private val RESERVED = setOf("CON", "PRN", "AUX", "NUL") +
            (1..9).flatMap { listOf("COM$it", "LPT$it") }

        /**
         * Accepts only relative paths under app/ or runtime/ whose parts are valid Windows
         * names, on every platform.
         */
        fun safePath(p: String): Boolean {
            // 260 characters is the classic Windows path limit. Backslashes, drive colons and
            // leading slashes are rejected, so only relative forward-slash paths pass.
            if (p.length > 260 || '\\' in p || ':' in p || p.startsWith("/")) return false
            val parts = p.split('/')
            if (parts.size < 2 || parts[0] !in setOf("app", "runtime")) return false
            if (!parts.all { s ->
                    s.isNotEmpty() && s != "." && s != ".." &&
                        !s.endsWith(".") && !s.endsWith(" ") &&
                        s.all { it.isLetterOrDigit() || it in "._-+ $()"
                        }
                }) return false
            // Reserved names are reserved with and without extension (NUL.txt included) and any case.
            return parts.none { it.substringBefore('.').uppercase() in RESERVED }
        }

        /** SHA-256 hex digest of a file, or null when it can't be read. */
        fun sha256(f: File): String? = if (f.isFile) runCatching {
            val md = MessageDigest.getInstance("SHA-256")
            f.inputStream().use { i -> val b = ByteArray(65536); while (true) { val n = i.read(b); if (n < 0) break; md.update(b, 0, n) } }
            hex(md.digest())
        }.getOrNull() else null

        /**
         * Each byte becomes two lowercase hex digits, so a SHA-256 digest gives 64 characters and
         * matches SHA.
         */
        fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

        // Hard memory limit: an oversized response must not grow into an OOM.
        private fun InputStream.readLimited(limit: Int): ByteArray {
            val os = ByteArrayOutputStream()
            val buf = ByteArray(16384)
            while (true) {
                val n = read(buf)
                if (n < 0) break
                os.write(buf, 0, n)
                // The size is checked after each write, so at most limit plus one 16384-byte
                // buffer is held.
                if (os.size() > limit) throw UpdateException("The update information is too large.")
            }
            return os.toByteArray()
        }

        /**
         * Anything that isn't a version string, including empty or unreadable content, becomes
         * null.
         */
        fun read(f: File): String? = runCatching { f.readText().trim() }.getOrNull()?.takeIf { VERSION.matches(it) }

        /** Write to a temp file, then move atomically in place of the target. */
        fun writeAtomic(f: File, text: String) {
            f.parentFile.mkdirs()
            val tmp = File(f.parentFile, "${f.name}.tmp")
            tmp.writeText(text)
            // The temp file sits in the same folder, so the move is a rename on one filesystem and
            // readers see either the old or the new text.
            Files.move(tmp.toPath(), f.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }
    }
}
