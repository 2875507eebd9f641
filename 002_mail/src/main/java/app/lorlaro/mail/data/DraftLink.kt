package app.lorlaro.mail.data

import java.util.UUID

/**
 * Pure helpers for linking local drafts to server messages by Message-ID.
 */
object DraftLink {
    /** Canonical id for matching: trimmed, angle brackets stripped, lowercased. */
    fun norm(id: String?): String? =
        id?.trim()?.trim('<', '>')?.trim()?.lowercase()?.ifEmpty { null }

    /** True when [messageId] matches one of [localIds]. */
    fun isLocalCopy(messageId: String?, localIds: Collection<String>): Boolean {
        // A null or blank id never matches, even against a list holding blank entries.
        val m = norm(messageId) ?: return false
        return localIds.any { norm(it) == m }
    }

    /** A fresh `uuid@domain` Message-ID. */
    fun newId(email: String): String =
        "${UUID.randomUUID()}@${email.substringAfter('@', "lorlaro.local").ifBlank { "lorlaro.local" }}"
}
