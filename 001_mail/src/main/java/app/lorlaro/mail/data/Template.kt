package app.lorlaro.mail.data

import androidx.compose.runtime.Immutable

/**
 * A reusable message template. [body] is plain text only;
 * when [html] is set, it fills a formatted mail.
 */
@Immutable
data class Template(
    val id: String,
    val name: String,
    val body: String,
    /** HTML body of the template. Null = plain text. */
    val html: String? = null,
)
