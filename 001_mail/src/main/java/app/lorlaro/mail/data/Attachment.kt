package app.lorlaro.mail.data

import androidx.compose.runtime.Immutable

/**
 * size is text; bytes holds the numeric count and defaults to 0.
 */
/** A file attached to an email. */
@Immutable
data class Attachment(
    val name: String,
    val size: String,
    val kind: FileKind,
    val path: String? = null,
    /** MIME type. */
    val mime: String = "application/octet-stream",
    val bytes: Long = 0,
)
