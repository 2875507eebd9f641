package app.lorlaro.mail.mail

/**
 * friendly shows this message verbatim, so it must be user-facing text.
 * friendly() shows this message unchanged.
 */
class MailException(message: String, cause: Throwable? = null) : Exception(message, cause)
