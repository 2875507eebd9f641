package app.lorlaro.mail.data

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/** A saved contact. */
@Immutable
data class Contact(val name: String, val email: String, val color: Color, val count: Int = 0)
