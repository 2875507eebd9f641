package app.lorlaro.mail.mail

import java.io.File
import java.io.InputStream

/**
 * Attachments saved under the cache folder by account, folder, UIDVALIDITY, UID and part, so a
 * second open reads the saved file instead of the server.
 */
internal object AttachmentDownloadCache {
    fun fetch(
        cacheDir: File, accountId: String, folder: String, uidValidity: Long, uid: Long,
        part: String, name: String, open: () -> InputStream,
    ): File {
        // Characters illegal in file names become "_"; leading dots are dropped so no segment
        // can name a parent folder.
        fun safe(s: String) = s.replace(Regex("[\\\\/:*?\"<>|]"), "_").trimStart('.').ifEmpty { "_" }
        val dir = File(cacheDir, "attachments/${safe(accountId)}/${safe(folder)}/$uidValidity/$uid/${safe(part)}")
        val out = File(dir, safe(name))
        if (out.isFile) return out
        dir.mkdirs()
        // Written to a temporary name first, so an interrupted download never looks complete.
        val tmp = File(dir, out.name + ".part")
        open().use { inp -> tmp.outputStream().use { inp.copyTo(it) } }
        if (!tmp.renameTo(out)) throw MailException("Couldn't save the attachment.")
        return out
    }
}
