package app.lorlaro.mail.data

/** A message's content as kept in the `bodies` table: HTML and plain text, its attachments and a calendar part. */
data class Body(
    val html: String?,
    val text: String?,
    val attachments: List<AttachmentInfo>,
    val ics: String? = null,
)
