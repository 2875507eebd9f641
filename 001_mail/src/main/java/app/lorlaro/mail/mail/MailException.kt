package app.lorlaro.mail.mail

/**
 * friendly shows this message verbatim, so it must be user-facing text.
 */
class MailException(message: String, cause: Throwable? = null) : Exception(message, cause)
