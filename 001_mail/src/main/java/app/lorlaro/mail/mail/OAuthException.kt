package app.lorlaro.mail.mail

/**
 * friendly has no case for this, so it reaches the generic fallback.
 * friendly() has no case for this type, so it shows the root message.
 */
class OAuthException(message: String, cause: Throwable? = null) : Exception(message, cause)
