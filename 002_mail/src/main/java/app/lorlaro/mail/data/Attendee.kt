package app.lorlaro.mail.data

/** One attendee with their status. */
data class Attendee(
    val email: String,
    val name: String,
    val status: String,
    val raw: String,
)
