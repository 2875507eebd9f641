package app.lorlaro.mail.data

import androidx.compose.runtime.Immutable

/** A reusable message template. */
/**
 * 보일러플레이트 문구. [body]는 텍스트 전용,
 * [html]이 있으면 서식 메일로 채운다.
 */
@Immutable
data class Template(
    val id: String,
    val name: String,
    val body: String,
    /** HTML body of the template. Null = plain text. */
    val html: String? = null,
)
