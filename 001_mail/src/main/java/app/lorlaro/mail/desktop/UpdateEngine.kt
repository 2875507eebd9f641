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
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Duration
import java.util.Base64
import java.util.Locale
import java.util.zip.GZIPInputStream
import org.json.JSONObject

/**
 * In-app updater for the desktop build: fetches a signed manifest, stages the
 * listed files under [versions] and points `current.txt` at the new version.
 *
 * Layout: `versions/{version}/` holds a verified stage with `app/`, `runtime/`,
 * the `ready` marker and `manifest.json`, the exact signed bytes;
 * `current.txt` and `previous.txt` name the versions to keep.
 *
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
    private val http: HttpClient = HttpClient
        .newBuilder()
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

    // runtime files without which the app can't start
    private val runtimePaths: Set<String> = if (mac) setOf("runtime/lib/libjli.dylib")
        else setOf("runtime/bin/jli.dll", "runtime/bin/javaw.exe")

    init {
        // The feed scheme is checked at construction; `checkScheme` repeats this for every derived
        // address.
        require(feed.scheme == "https" || (allowHttp && feed.scheme == "http")) { "Update feed must use https" }
    }

    /** What the feed publishes for this platform. */
    data class Manifest(
        val version: String,
        val versionCode: Int,
        val published: String,
        val notes: String,
        val files: List<Entry>,
        /** Launcher swap; on macOS null. */
        /** The Windows launcher, if the feed lists one. */
        val launcher: Entry?,
        /** Exactly the bytes that were signature-verified. */
        /** The exact signed bytes; copied into the stage. */
        val raw: ByteArray,
    ) {
        /**
         * This sum uses unpacked sizes, which is what the disk-space check needs.
         * This is the unpacked size, which the free-space check uses, while download progress uses
         * gz sizes.
         */
        val totalSize: Long get() = files.sumOf(Entry::size) + (launcher?.size ?: 0L)
    }

    data class Entry(
        val path: String,
        val sha256: String,
        /** Unpacked size in bytes. */
        /** unpacked size */
        val size: Long,
        /** size of the gzip data */
        val gz: Long,
        /** Number of `files/<sha256>.gz.<n>` pieces; 0 = one `files/<sha256>.gz`. */
        val parts: Int = 0,
    )

    class UpdateException(message: String, cause: Throwable? = null) : IOException(message, cause)

    // ---------------------------------------------------------------------------------------
    // Manifest and signature
    // ---------------------------------------------------------------------------------------

    /** GET manifest + signature and verify; throws with a human cause otherwise. */
    fun fetchManifest(): Manifest {
        val body = get(feed, 1_000_000)
        val sig = get(URI("$feed.sig"), 10_000)
        /**
         * The `.sig` file is Base64 text, and surrounding whitespace is trimmed.
         */
        return parse(body, String(sig, Charsets.US_ASCII).trim())
    }

    fun parse(body: ByteArray, sigB64: String): Manifest {
        // Bad base64 in the signature fails here, before any key is tried.
        val sig = runCatching { Base64.getDecoder().decode(sigB64) }.getOrNull()
            ?: throw UpdateException("The update's signature is damaged.")
        // The signature is accepted if any listed key verifies it. A malformed key only fails for
        // itself.
        // Any one listed key is enough. A key that fails to decode or verify counts as not
        // matching, so old and new keys can be listed side by side.
        val valid = keys.any { key ->
            runCatching {
                val pub = KeyFactory.getInstance("Ed25519")
                    .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(key)))
                val verifier = Signature.getInstance("Ed25519")
                verifier.initVerify(pub)
                // The signature covers the raw bytes and is checked before any JSON parsing. `raw`
                // keeps those exact bytes for the stage's `manifest.json`.
                verifier.update(body)
                verifier.verify(sig)
            }.getOrDefault(false)
        }
        if (!valid) throw UpdateException("The update isn't signed by Lorlaro, so it was ignored.")

        // The JSON is parsed only after the signature check, so unverified bytes never reach the
        // parser.
        val json = runCatching { JSONObject(String(body, Charsets.UTF_8)) }.getOrNull()
            ?: throw UpdateException("The update information is damaged.")
        if (json.optInt("format") != 1) {
            throw UpdateException("This update needs a newer Lorlaro. Download it from desktop-mail.example.")
        }
        if (json.optString("platform") != platform) {
            throw UpdateException("The update is for a different system.")
        }
        val version = json.optString("version")
        if (!VERSION.matches(version)) throw UpdateException("The update information is damaged.")

        val filesArr = json.optJSONArray("files")
            ?: throw UpdateException("The update information is damaged.")
        // Every entry goes through entry(), and one rejected entry rejects the whole manifest.
        val files = (0 until filesArr.length()).map { entry(filesArr.getJSONObject(it)) }
        // an update without the runtime files or an app jar can't start
        // A manifest without the runtime and an app jar can't produce a runnable version.
        if (runtimePaths.any { name -> files.none { it.path == name && it.size > 0 } } ||
            files.none { it.path.startsWith("app/") && it.path.endsWith(".jar") && it.size > 0 }
        ) {
            throw UpdateException("The update is incomplete, so it was ignored.")
        }
        // paths that differ only in case would collide on case-insensitive file systems
        // Windows folds case — two paths that only differ in case would map two entries
        // onto the same file.
        if (files.map { it.path.lowercase(Locale.ROOT) }.toSet().size != files.size) {
            throw UpdateException("The update information is damaged.")
        }

        return Manifest(
            version = version,
            versionCode = json.optInt("versionCode"),
            published = json.optString("published"),
            notes = json.optString("notes"),
            files = files,
            // the launcher's path is fixed; on macOS its entry is ignored
            launcher = if (mac) null else json.optJSONObject("launcher")?.let {
                // `put` overwrites whatever path the feed gave, so the launcher is always checked
                // and stored as `Lorlaro.exe`. The signed `raw` bytes are not affected.
                entry(it.put("path", "Lorlaro.exe"), launcher = true)
            },
            raw = body,
        )
    }

    private fun entry(o: JSONObject, launcher: Boolean = false): Entry {
        val path = o.optString("path")
        val sha = o.optString("sha256").lowercase(Locale.ROOT)
        val size = o.optLong("size", -1)
        val gz = o.optLong("gz", -1)
        // part count and sizes are bounded
        val parts = o.optInt("parts", 0)
        // At most 64 parts, and sizes from 0 to 2,000,000,000 bytes.
        // The piece count is limited to 0..64; 0 means a single unsplit file.
        // Sizes must lie between 0 and 2,000,000,000 bytes, so a damaged manifest can't announce
        // unbounded downloads.
        if (parts !in 0..64 ||
            !(if (launcher) path == "Lorlaro.exe" else safePath(path)) ||
            !SHA.matches(sha) || size < 0 || gz < 0 ||
            size > 2_000_000_000 || gz > 2_000_000_000
        ) throw UpdateException("The update information is damaged.")
        return Entry(path, sha, size, gz, parts)
    }

    // ---------------------------------------------------------------------------------------
    // Preparing files
    // ---------------------------------------------------------------------------------------

    /** True when an update can be installed here (the versions folder is writable). */
    fun canInstall(): Boolean = runCatching {
        versions.mkdirs()
        // Creating and deleting a real file proves the folder is writable, which `canWrite` alone
        // does not.
        val probe = Files.createTempFile(versions.toPath(), ".write-test-", ".tmp")
        Files.delete(probe)
        true
    }.getOrDefault(false)

    /**
     * Build, verify and publish the staged tree for [m]. A verified stage on
     * disk is returned as-is, and files already in the partial stage are
     * kept. Throws [UpdateException] with a human message.
     * Downloads the new version completely and hash-verifies it under `versions/<x.y.z>`.
     * Files that are already correct (from an earlier attempt, or an identical copy in the
     * running version) are reused. Activation is a separate [activate] step.
     */
    fun prepare(
        m: Manifest,
        progress: (done: Long, total: Long) -> Unit = { _, _ -> },
        cancelled: () -> Boolean = { false },
    ): File {
        if (m.versionCode <= currentCode) {
            throw UpdateException("This version is already installed.")
        }
        if (!canInstall()) {
            throw UpdateException(
                if (mac) "Lorlaro can't write to $versions. Download the new version from desktop-mail.example."
                else "Lorlaro can't write to its folder ($home). Move it to a folder in your user profile, or download the new version from desktop-mail.example.",
            )
        }
        val target = File(versions, m.version)
        // `NOFOLLOW_LINKS` makes a dangling link count as present, so `stagePaths` rejects it
        // instead of it being skipped.
        if (Files.exists(target.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            // a finished stage is reused only after full verification; a broken
            // one is rebuilt unless that version is already installed.
            if (runCatching { verifyStage(target, m) }.isSuccess) return target
            val installed = setOf(runningVersion(), read(File(versions, "current.txt")),
                read(File(versions, "previous.txt")))
            // A stage that running, `current.txt` or `previous.txt` names is never deleted, even
            // when broken.
            if (m.version in installed) {
                throw UpdateException("The installed update didn't pass its integrity check. Download a fresh copy from desktop-mail.example.")
            }
            // Reversed walk order deletes children before their parent directories. `stagePaths`
            // throws on links first, so nothing outside the stage is deleted.
            stagePaths(target).asReversed().forEach(Files::delete)
        }
        val partial = File(versions, "${m.version}.partial")
        // An existing partial stage is kept so finished files need no second download.
        if (!Files.exists(partial.toPath(), LinkOption.NOFOLLOW_LINKS)) Files.createDirectory(partial.toPath())
        // Called only for its checks: it throws if the partial stage is, or holds, a link.
        stagePaths(partial)

        // usableSpace is 0 when unknown; the check is skipped then.
        val free = versions.usableSpace
        // A `usableSpace` of 0 means the size is unknown, and the check is skipped. Otherwise 10%
        // headroom is required: a 150 MB update needs at least 165 MB free.
        // Free space must be about 10% above the unpacked total; for example, a 500 MB update
        // needs about 550 MB free. A usableSpace of 0 skips the check.
        if (free in 1L until m.totalSize * 11 / 10) {
            throw UpdateException("Not enough free disk space for the update (needs about ${m.totalSize / 1_000_000} MB).")
        }

        // files identical to the running install are copied instead of downloaded
        val todo = ArrayList<Entry>()
        for (entry in m.files) {
            val dest = File(partial, entry.path)
            // A file left from an earlier attempt is kept only when both its length and its hash
            // match.
            if (dest.matches(entry)) { dest.markExec(entry); continue }
            val existing = File(appDir, entry.path)
            if (existing.matches(entry)) {
                Files.createDirectories(dest.parentFile.toPath())
                // Unchanged file from the running version: hardlink instead of downloading —
                // only changed files are downloaded.
                // The old file is deleted first because createLink fails when the target
                // already exists.
                Files.deleteIfExists(dest.toPath())
                if (runCatching { Files.createLink(dest.toPath(), existing.toPath()) }.isFailure)
                    Files.copy(existing.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING)
                // The copy is hashed again, because the installed file may change between the
                // check and the copy.
                // The result of the link or copy is hashed again. On a mismatch the entry
                // falls through and is downloaded.
                if (dest.matches(entry)) { dest.markExec(entry); continue }
            }
            todo.add(entry)
        }
        // a launcher that differs from the installed one is staged as Lorlaro.exe.new
        // sha256 returns null for a missing launcher, which never equals a hash, so a missing
        // launcher is always replaced.
        // The new launcher is staged inside the version folder; [activate] swaps it in.
        val newExe = m.launcher?.takeUnless { File(home, "Lorlaro.exe").matches(it) }
        val newExeDest = File(partial, "Lorlaro.exe.new")
        // A launcher already staged and verified from an earlier attempt isn't downloaded again.
        if (newExe != null && !newExeDest.matches(newExe)) todo.add(newExe)

        // Progress counts compressed bytes, since `gz` is what travels over the network.
        // Progress is counted in compressed bytes, the same unit that download() reports.
        val downloadBytes = todo.sumOf(Entry::gz)
        var done = 0L
        progress(0, downloadBytes)
        for (entry in todo) {
            // Cancelling is only checked between files. Finished files stay in .partial and are
            // reused by the next attempt.
            if (cancelled()) throw UpdateException("Update cancelled.")
            // The launcher entry's path is always `Lorlaro.exe`, so it is redirected to the
            // `.new` name and never overwrites the running launcher.
            val dest = if (entry.path == "Lorlaro.exe") newExeDest else File(partial, entry.path)
            download(entry, dest) { now -> progress(done + now, downloadBytes) }
            dest.markExec(entry)
            done += entry.gz
            progress(done, downloadBytes)
        }

        // remove undeclared files and empty directories from the stage
        // Stray files of an aborted attempt must not end up in the version folder; empty
        // folders are removed too.
        val keep = m.files.mapTo(HashSet()) { File(partial, it.path).toPath() } +
            listOfNotNull(newExeDest.toPath().takeIf { newExe != null })
        // Reverse order visits a directory after its contents, so directories emptied in this pass
        // can go too.
        for (p in stagePaths(partial).asReversed()) {
            if (p in keep) continue
            // Only directories that still hold something, and the stage root, are kept. Regular
            // files short-circuit before a directory stream is opened.
            if (!Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS) &&
                (p == partial.toPath() || Files.newDirectoryStream(p).use { it.iterator().hasNext() })) continue
            Files.delete(p)
        }
        // The cleanup above removed any `manifest.json` or `ready` left by an earlier attempt, so
        // `CREATE_NEW` succeeds and both markers are fresh.
        // The exact signed bytes are stored next to the files.
        Files.write(File(partial, "manifest.json").toPath(), m.raw, StandardOpenOption.CREATE_NEW)
        writeAtomic(File(partial, "ready"), m.versionCode.toString())
        verifyStage(partial, m)   // a broken stage must fail before it is published
        // The stage becomes visible under its version name in a single rename. `target` is absent
        // here, because it was either never there or deleted above.
        // Atomic publication: only now does the version exist under its real name.
        // ATOMIC_MOVE either publishes the complete folder or throws, so nothing half-moved
        // appears under the real name.
        Files.move(partial.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE)
        return target
    }

    /** On macOS the runtime's binaries need the exec bit, which freshly written files lack. */
    private fun File.markExec(entry: Entry) {
        // unpacked files carry no executable bit; the macOS runtime binaries need it
        if (needsExec(entry.path)) setExecutable(true, false)
    }

    // Everything in runtime/bin plus lib/jspawnhelper.
    private fun needsExec(path: String): Boolean =
        mac && (path.startsWith("runtime/bin/") || path == "runtime/lib/jspawnhelper")

    private fun File.matches(entry: Entry): Boolean =
        Files.isRegularFile(toPath(), LinkOption.NOFOLLOW_LINKS) && length() == entry.size && sha256(this) == entry.sha256

    /** Every path below [stage], the stage itself included; throws if the
     *  stage or anything in it is a link or an unexpected file type. */
    private fun stagePaths(stage: File): List<Path> {
        val root = stage.toPath()
        // The real path of the stage is rebuilt from the real `versions` folder plus the stage's
        // own name, so a stage that is itself a link, or reached through one, fails the comparison
        // below.
        val realRoot = versions.toPath().toRealPath().resolve(root.fileName)
        if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS) || root.toRealPath() != realRoot) {
            throw UpdateException("The update folder isn't a regular directory.")
        }
        return Files.walk(root).use { stream ->
            stream.map { p ->
                val regular = Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS) ||
                    Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)
                // Each entry's real path must equal its expected spot under `realRoot`, so no path
                // component may resolve through a link. Because `toRealPath` follows links,
                // checking only the final entry would not be enough.
                if (!regular || p.toRealPath() != realRoot.resolve(root.relativize(p)))
                    throw UpdateException("The update folder contains an unexpected link or file type.")
                p
            }.toList()
        }
    }

    /** Checks that [stage] holds exactly the files of [manifest], intact, plus its markers and launcher. */
    private fun verifyStage(stage: File, manifest: Manifest) {
        // only declared files, the markers, the launcher and their directories may exist
        val paths = stagePaths(stage)
        val files = paths.filter { Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS) }.toHashSet()
        val ready = File(stage, "ready"); val raw = File(stage, "manifest.json")
        val launcher = File(stage, "Lorlaro.exe.new"); val hasLauncher = launcher.toPath() in files
        val payload = manifest.files.map { File(stage, it.path).toPath() }
        val allowDirs = payload.flatMapTo(HashSet()) { p ->
            generateSequence(p.parent) { it.parent }.takeWhile { it != stage.toPath() }.toList()
        } + stage.toPath()
        // `ok` and `tries` may appear once a stage is in use. `confirmAndClean` writes `ok`, and
        // `failedVersion` reads `tries`.
        val allowed = payload.toHashSet() + listOf(ready.toPath(), raw.toPath(), File(stage, "ok").toPath(), File(stage, "tries").toPath()) +
            listOfNotNull(launcher.toPath().takeIf { manifest.launcher != null })
        if (paths.any { if (it in files) it !in allowed else it !in allowDirs } ||
            ready.toPath() !in files || raw.toPath() !in files ||
            ready.length() > 16L || ready.readText() != manifest.versionCode.toString() ||
            raw.length() != manifest.raw.size.toLong() || !raw.readBytes().contentEquals(manifest.raw) ||
            manifest.files.any { d ->
                val f = File(stage, d.path)
                // On macOS the runtime binaries must also still be executable.
                !f.matches(d) || (needsExec(d.path) && !f.canExecute()) }) {
            throw UpdateException("The staged update didn't pass its integrity check. Check again to download it.")
        }
        val expected = manifest.launcher
        // A staged launcher is only valid if the manifest declares one and its hash matches.
        if (hasLauncher) {
            if (expected == null || !launcher.matches(expected)) {
                throw UpdateException("The staged update didn't pass its integrity check. Check again to download it.")
            }
        } else if (expected != null && !File(home, "Lorlaro.exe").matches(expected)) {
            // without a staged launcher the installed one must already be the declared one
            throw UpdateException("The staged update didn't pass its integrity check. Check again to download it.")
        }
    }

    /** Makes the verified stage of [m] current, replacing the launcher if it changed. */
    /*
     * Makes a prepared version the active one: records the running version in previous.txt,
     * swaps in the new launcher if there is one, then points current.txt at the new version.
     * Fails before touching anything when preparation is incomplete.
     */
    fun activate(m: Manifest) {
        val target = File(versions, m.version)
        if (m.versionCode <= currentCode) {
            throw UpdateException("This version is already installed.")
        }
        verifyStage(target, m)
        val newExe = File(target, "Lorlaro.exe.new")
        val expectedLauncher = m.launcher
        // The launcher is only replaced when the installed one differs from the declared one.
        if (newExe.exists() && expectedLauncher != null && !File(home, "Lorlaro.exe").matches(expectedLauncher)) {
            val exe = File(home, "Lorlaro.exe"); val old = File(home, "Lorlaro.exe.old")
            // copy next to the launcher first so the final move can be atomic
            // The current launcher is moved aside first, so the copy never writes over a file that
            // may still be open.
            val temp = Files.createTempFile(home.toPath(), "Lorlaro-", ".exe.tmp")
            try {
                Files.copy(newExe.toPath(), temp, StandardCopyOption.REPLACE_EXISTING)
                if (!temp.toFile().matches(expectedLauncher)) {
                    throw UpdateException("The staged launcher didn't pass its integrity check.")
                }
                val hadExe = exe.exists()
                if (hadExe) Files.move(exe.toPath(), old.toPath(), StandardCopyOption.REPLACE_EXISTING)
                try {
                    Files.move(temp, exe.toPath(), StandardCopyOption.ATOMIC_MOVE)
                } catch (e: IOException) {
                    // If the new launcher couldn't be moved in, the old one is put back before the
                    // error is raised.
                    // Put the old launcher back so Lorlaro.exe isn't left missing.
                    if (hadExe) Files.move(old.toPath(), exe.toPath(), StandardCopyOption.REPLACE_EXISTING)
                    throw UpdateException("Couldn't replace Lorlaro.exe.", e)
                }
            } finally {
                // After a successful move the temp path no longer exists, and this does nothing.
                Files.deleteIfExists(temp)
            }
        }
        // pointers swap after the launcher is in place
        // previous.txt is written before current.txt, so it always names the version to
        // roll back to.
        writeAtomic(File(versions, "previous.txt"), runningVersion().orEmpty())
        // `current.txt` is written last. If anything fails earlier, it still names the old
        // version.
        // current.txt is written last. Until this line the next start still uses the old version.
        writeAtomic(File(versions, "current.txt"), m.version)
    }

    /** Version the running app lives in, or null when started outside versions/. */
    /** The version this process runs from, or null when it wasn't started from [versions]. */
    fun runningVersion(): String? =
        if (appDir.canonicalFile.parentFile == versions.canonicalFile) appDir.name else null

    /**
     * Marks the running version ok, deletes every version folder that is
     * neither running, current nor previous (partial stages stay), and
     * removes the replaced launcher.
     * Marks the running version as started successfully and removes every version folder
     * except the running, current and previous ones; unfinished `.partial` folders stay.
     */
    fun confirmAndClean() {
        // The ok marker shows that this version started. failedVersion() treats a missing marker
        // as a failed start.
        runningVersion()?.let { File(File(versions, it), "ok").writeText("ok") }
        // runningVersion() may be null, and read() returns null for a missing or unreadable file.
        // setOfNotNull drops these.
        val keep = setOfNotNull(runningVersion(), read(File(versions, "current.txt")), read(File(versions, "previous.txt")))
        versions.listFiles()?.forEach { dir ->
            if (dir.isDirectory && dir.name !in keep && !dir.name.endsWith(".partial")) dir.deleteRecursively()
        }
        File(home, "Lorlaro.exe.old").delete()
    }

    // ---------------------------------------------------------------------------------------
    // Rollback guard
    // ---------------------------------------------------------------------------------------

    /**
     * The version in current.txt when it isn't the running one, has no `ok` marker and
     * was tried at least twice; otherwise null.
     * The version `current.txt` names when it isn't the running one, was
     * never marked `ok` and has at least two recorded `tries`; null otherwise.
     */
    fun failedVersion(): String? {
        val current = read(File(versions, "current.txt")) ?: return null
        // If the version in current.txt is the one running, it started and isn't treated as
        // failed.
        if (current == runningVersion()) return null
        val dir = File(versions, current)
        // A missing or non-numeric tries file counts as 0 tries.
        val tries = read(File(dir, "tries"))?.toIntOrNull() ?: 0
        // The version counts as failed only after at least two tries without an `ok` marker. A
        // missing or unreadable `tries` counts as 0.
        return current.takeIf { dir.isDirectory && !File(dir, "ok").exists() && tries >= 2 }
    }

    // INTERNALS
    // ---------------------------------------------------------------------------------------
    // Network and integrity
    // ---------------------------------------------------------------------------------------

    private fun request(uri: URI): HttpRequest = HttpRequest.newBuilder(uri)
        .timeout(Duration.ofSeconds(60))
        .header("User-Agent", userAgent)
        .header("Cache-Control", "no-cache")
        .GET()
        .build()

    /** Feed is https — that holds for every real hop, no matter how often the client redirects. */
    private fun checkScheme(uri: URI) {
        if (uri.scheme != "https" && !(allowHttp && uri.scheme == "http")) {
            throw UpdateException("Refusing a non-https update address.")
        }
    }

    private fun get(uri: URI, limit: Int): ByteArray {
        checkScheme(uri)
        val response = try {
            http.send(request(uri), HttpResponse.BodyHandlers.ofInputStream())
        } catch (e: Exception) {
            // The message names the feed host even when the failing request went to another
            // address.
            throw UpdateException("Couldn't reach ${feed.host}. Check your connection.", e)
        }
        // the final address after redirects must pass too
        // After redirects the final address is checked again, because the client follows them on
        // its own.
        response.uri()?.let(::checkScheme)
        if (response.statusCode() == 404) {
            response.body().close()
            throw UpdateException("No update information on ${feed.host} yet.")
        }
        if (response.statusCode() != 200) {
            response.body().close()
            throw UpdateException("${feed.host} answered ${response.statusCode()}.")
        }
        // The limits are 1,000,000 bytes for the manifest and 10,000 for the signature.
        response.body().use { input -> return input.readLimited(limit) }
    }

    /** Downloads the gz parts of [e], unpacks and hashes them, and only then moves the result to [out]. */
    /** Bounded streaming download: the gz parts end to end into one file,
     *  unpacked and checked for size and SHA-256 before it replaces [out]. */
    private fun download(entry: Entry, out: File, onBytes: (Long) -> Unit) {
        out.parentFile.mkdirs()
        val gzFile = File(out.parentFile, "${out.name}.gz.dl"); val tmp = File(out.parentFile, "${out.name}.dl")
        // Compressed bytes go to their own temp file; [onBytes] counts them against e.gz.
        // start from clean temporary files
        Files.deleteIfExists(gzFile.toPath())
        Files.deleteIfExists(tmp.toPath())
        var wire = 0L
        try {
            // With `parts` 0 there is one file, `<sha>.gz`. With n parts the files are
            // `<sha>.gz.0` to `<sha>.gz.{n-1}`, joined in order.
            // With parts = 3, the pieces are <sha256>.gz.0, <sha256>.gz.1 and <sha256>.gz.2, appended
            // in that order.
            val names = if (entry.parts == 0) listOf("${entry.sha256}.gz")
                else (0 until entry.parts).map { "${entry.sha256}.gz.$it" }
            gzFile.outputStream().buffered(65_536).use { output ->
                for (name in names) {
                    // Part files are named by content hash and resolved next to the feed's folder.
                    // A feed at `/u/stable/manifest.json` loads `/u/files/<sha>.gz`.
                    // The pieces live in a files/ folder one level above the feed's folder, and
                    // are named by content hash.
                    val uri = feed.resolve("../files/$name")
                    checkScheme(uri)
                    val response = try {
                        http.send(request(uri), HttpResponse.BodyHandlers.ofInputStream())
                    } catch (e: Exception) {
                        throw UpdateException("The download stopped. It continues where it left off next time.", e)
                    }
                    response.uri()?.let(::checkScheme)
                    if (response.statusCode() != 200) {
                        response.body().close()
                        throw UpdateException("A file of the update is missing on ${feed.host} (${response.statusCode()}).")
                    }
                    response.body().use { input ->
                        val buffer = ByteArray(65_536)
                        while (true) {
                            val read = try {
                                input.read(buffer)
                            } catch (e: IOException) {
                                throw UpdateException("The download stopped. It continues where it left off next time.", e)
                            }
                            if (read < 0) break
                            wire += read
                            // never write more than the declared compressed size
                            // raw adds up across all pieces, so the pieces together must total
                            // exactly e.gz.
                            if (wire > entry.gz) throw UpdateException("A file of the update is larger than expected.")
                            output.write(buffer, 0, read)
                            onBytes(wire)
                        }
                    }
                }
            }
            // The compressed size must match exactly, so a truncated body is rejected here before
            // unpacking.
            if (wire != entry.gz) throw UpdateException("A file of the update is incomplete. Try again later.")

            val digest = MessageDigest.getInstance("SHA-256")
            var plain = 0L
            try {
                GZIPInputStream(gzFile.inputStream().buffered(65_536), 65_536).use { input ->
                    tmp.outputStream().buffered(65_536).use { output ->
                        val buffer = ByteArray(65_536)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            plain += read
                            // This bounds the unpacked output by the declared size, so a small
                            // gzip cannot expand past `entry.size` on disk.
                            // The unpacked size is capped while streaming, so a small gzip can't
                            // expand beyond e.size on disk.
                            if (plain > entry.size) throw UpdateException("A file of the update is larger than expected.")
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                        }
                    }
                }
            } catch (e: UpdateException) {
                // size errors keep their own message
                throw e
            } catch (e: Exception) {
                throw UpdateException("A downloaded file is damaged. Try again later.", e)
            }
            // Both the length and the hash must match. A matching hash with a wrong size is still
            // rejected.
            if (plain != entry.size || hex(digest.digest()) != entry.sha256) {
                throw UpdateException("A downloaded file didn't match, so the update was stopped. Try again later.")
            }
            // `REPLACE_EXISTING` overwrites a stale file at `out` that failed `matches`.
            // Publish to its real name only once verified — a finished file can never be half written.
            Files.move(tmp.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // temporary files never outlive the download
            gzFile.delete()
            tmp.delete()
        }
    }

    companion object {
        /**
         * One leading digit and at most 32 characters with no `/`, so a version always names a
         * single folder inside `versions`.
         */
        private val VERSION = Regex("^[0-9][0-9A-Za-z.\\-]{0,31}$")
        private val SHA = Regex("^[0-9a-f]{64}$")
        private val RESERVED =
            setOf("CON", "PRN", "AUX", "NUL") + (1..9).flatMap { listOf("COM$it", "LPT$it") }

        /** Whether [p] is a relative path below `app/` or `runtime/` with only plain,
         *  non-reserved names, so a manifest can't reach outside the stage. */
        /*
         * Accepts only relative paths under app/ or runtime/ whose parts are valid Windows
         * names, on every platform.
         */
        fun safePath(p: String): Boolean {
            // Backslashes, colons and a leading slash are refused, so only relative `/`-separated
            // paths pass.
            // 260 characters is the classic Windows path limit. Backslashes, drive colons and
            // leading slashes are rejected, so only relative forward-slash paths pass.
            // Reserved names are reserved with and without extension (NUL.txt included) and any case.
            if (p.length > 260 || '\\' in p || ':' in p || p.startsWith("/")) return false
            val parts = p.split('/')
            return parts.size >= 2 && parts[0] in setOf("app", "runtime") &&
                parts.all { s -> s.isNotEmpty() && s != "." && s != ".." && !s.endsWith(".") && !s.endsWith(" ") && s.all { c -> c.isLetterOrDigit() || c in "._-+ $()" } } &&
                parts.none { it.substringBefore('.').uppercase(Locale.ROOT) in RESERVED }
        }

        /** SHA-256 hex digest of a file, or null when it can't be read. */
        fun sha256(f: File): String? {
            // A missing file or a directory gives null, which never equals a manifest hash.
            if (!f.isFile) return null
            return runCatching {
                val digest = MessageDigest.getInstance("SHA-256")
                f.inputStream().use { input ->
                    val buffer = ByteArray(65_536)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                    }
                }
                hex(digest.digest())
            }.getOrNull()
        }

        /**
         * Each byte becomes two lowercase hex digits, so a SHA-256 digest gives 64 characters and
         * matches SHA.
         */
        fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }

        // Hard memory limit: an oversized response must not grow into an OOM.
        private fun InputStream.readLimited(limit: Int): ByteArray {
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(16 * 1024)
            while (true) {
                val read = read(buffer)
                if (read < 0) break
                out.write(buffer, 0, read)
                // The size is checked after each write, so up to one 16 KiB buffer beyond `limit`
                // is read before this fails.
                // The size is checked after each write, so at most limit plus one 16384-byte
                // buffer is held.
                if (out.size() > limit) throw UpdateException("The update information is too large.")
            }
            return out.toByteArray()
        }

        /**
         * Anything that isn't a version string, including empty or unreadable content, becomes
         * null.
         */
        fun read(f: File): String? =
            runCatching { f.readText().trim() }.getOrNull()?.takeIf(VERSION::matches)

        /** Write to a temp file, then move atomically in place of the target. */
        fun writeAtomic(f: File, text: String) {
            f.parentFile.mkdirs()
            // The temp file is created in the target's folder so the move can be atomic.
            // The temp file sits in the same folder, so the move is a rename on one filesystem and
            // readers see either the old or the new text.
            val tmp = Files.createTempFile(f.parentFile.toPath(), f.name, ".tmp")
            try {
                Files.writeString(tmp, text)
                Files.move(
                    tmp,
                    f.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            } finally {
                Files.deleteIfExists(tmp)
            }
        }
    }
}
