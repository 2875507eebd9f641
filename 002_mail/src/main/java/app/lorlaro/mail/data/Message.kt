/*
 * Holds one mail message as an immutable, Compose-stable record. Its sender color and thread key
 * are recomputed on each read, using senderColor and normalizeSubject.
 */
package app.lorlaro.mail.data

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
data class Message(
    val id: String,
    val accountId: String,
    val folder: String,
    val uid: Long,
    val from: String,
    val email: String,
    val to: List<String>,
    val cc: List<String>,
    val replyTo: String?,
    val subject: String,
    val preview: String,
    val date: Long,
    val unread: Boolean,
    val flagged: Boolean,
    val answered: Boolean,
    val attachments: Int,
    val messageId: String?,
    val inReplyTo: String?,
    val references: String?,
    val bulk: Boolean,
    val size: Int,
    val snoozedUntil: Long? = null,
    val followUp: Long? = null,
) {
    val color: Color get() = senderColor(email.ifEmpty { from })
    /**
     * Threads group only within one account: "Re: Hello" in account a gives "a|hello".
     */
    val threadKey: String get() = "$accountId|${normalizeSubject(subject)}"
}
