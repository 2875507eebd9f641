package app.lorlaro.mail.mail

import java.io.File

/** Saving attachment files into a folder without overwriting what is there. */
object AttachmentFiles {
    /**
     * A free path for [name] in [dir]: the name itself, else "name (1).ext", "name (2).ext", ...
     * Only the last path segment of [name] is used, so a sender's name can't leave [dir].
     */
    fun available(dir: File, name: String): File {
        val plain = File(name.replace('\\', '/')).name.ifBlank { "attachment" }
        val base = plain.substringBeforeLast('.').ifEmpty { plain }
        val ext = if (base == plain) "" else "." + plain.substringAfterLast('.')
        var f = File(dir, plain)
        var n = 1
        while (f.exists()) f = File(dir, "$base (${n++})$ext")
        return f
    }

    /** Copies [src] into [dir] under a free form of [name]; returns the written file. */
    fun save(src: File, dir: File, name: String): File {
        dir.mkdirs()
        return src.copyTo(available(dir, name))
    }
}
