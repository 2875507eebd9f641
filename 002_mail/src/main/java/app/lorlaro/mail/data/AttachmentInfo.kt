package app.lorlaro.mail.data

import androidx.compose.runtime.Immutable

/** A file attached to a message. */
@Immutable
data class AttachmentInfo(
    val name: String,
    val size: Long,
    val mime: String,
    /** MIME body-part address. */
    val part: String,
)
