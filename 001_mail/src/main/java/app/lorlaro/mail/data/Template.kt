package app.lorlaro.mail.data

import androidx.compose.runtime.Immutable

/** A reusable message template. */
@Immutable
data class Template(
    val id: String,
    val name: String,
    val body: String,
    /** HTML body of the template. Null = plain text. */
    val html: String? = null,
)
