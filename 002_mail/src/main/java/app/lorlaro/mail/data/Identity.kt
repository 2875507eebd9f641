package app.lorlaro.mail.data

import androidx.compose.runtime.Immutable

/** A sending identity. */
@Immutable
data class Identity(val name: String, val email: String) {
  val label get() = if (name.isBlank()) email else "$name <$email>"
}
