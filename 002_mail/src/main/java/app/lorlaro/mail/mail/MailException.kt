package app.lorlaro.mail.mail

/**
 * friendly() shows this message unchanged.
 */
class MailException(message: String, cause: Throwable? = null) : Exception(message, cause)
