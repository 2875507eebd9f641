package app.lorlaro.mail.data

import androidx.compose.runtime.Immutable

/** An outgoing message. */
@Immutable
data class Outgoing(
  val id: String,
  val accountId: String,
  val to: List<String>,
  val cc: List<String>,
  val bcc: List<String>,
  val subject: String,
  val body: String,
  val bodyHtml: String? = null,
  val quoted: String? = null,
  val signatureId: String? = null,
  val attachments: List<Attachment> = emptyList(),
  val inReplyTo: String? = null,
  val references: String? = null,
  val replyToId: String? = null,
  val highPriority: Boolean = false,
  val receipt: Boolean = false,
  // Sent as plain text (no HTML)
  val plain: Boolean = false,
  val fromEmail: String? = null,
  val fromName: String? = null,
  val calendar: String? = null,
  val calendarMethod: String? = null,
  val state: OutState = OutState.Draft,
  val sendAt: Long = 0,
  val error: String? = null,
  val updated: Long = System.currentTimeMillis(), // epoch ms
  val draftMessageId: String? = null, // Local Message id this editable Draft mirrors
)
