package app.lorlaro.mail.data

import androidx.compose.ui.graphics.Color
import app.lorlaro.mail.ui.theme.Palette

/** Attachment file kind and its color. */
enum class FileKind(val color: Color) {
    PDF(Palette.filePdf),
    XLSX(Palette.fileXlsx),
    DOCX(Palette.fileDocx),
    PNG(Palette.fileImage),
    FILE(Palette.swipeMove);

    companion object {
        /**
         * The extension is checked first; a name without a dot gives an empty extension, and mime
         * matters only for images, so "scan" with "image/png" gives PNG.
         * The extension decides first; the MIME type is consulted only for images, so "photo.pdf"
         * with an image type is still PDF.
         */
        fun of(name: String, mime: String = ""): FileKind {
            // A name with no dot yields an empty extension, so only the MIME check can classify
            // it.
            val ext = name.substringAfterLast('.', "").lowercase()
            return when {
                ext == "pdf" -> PDF
                // Spreadsheet-like formats, including CSV, share one kind; text documents share
                // another.
                ext in setOf("xls", "xlsx", "csv", "ods") -> XLSX
                ext in setOf("doc", "docx", "odt", "rtf", "txt") -> DOCX
                mime.startsWith("image/") ||
                    ext in setOf("png", "jpg", "jpeg", "gif", "webp", "heic") -> PNG
                else -> FILE
            }
        }
    }
}
