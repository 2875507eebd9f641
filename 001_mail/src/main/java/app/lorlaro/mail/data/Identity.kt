/*
 * Holds one sending identity: name, address, optional signatures for new mails and replies.
 */
package app.lorlaro.mail.data

import androidx.compose.runtime.Immutable

/** A sending identity. */
@Immutable
data class Identity(
    val name: String,
    val email: String,
    val sigNew: String? = null,
    val sigReply: String? = null,
) {
    val label get() = if (name.isBlank()) email else "$name <$email>"
}
