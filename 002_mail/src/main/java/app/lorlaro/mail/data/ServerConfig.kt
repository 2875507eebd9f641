/*
 * Host, port, security mode and username describing one server connection.
 */
package app.lorlaro.mail.data

import androidx.compose.runtime.Immutable

@Immutable
data class ServerConfig(
    val host: String,
    val port: Int,
    val security: Security,
    val username: String,
)
