package app.lorlaro.mail.mail

/**
 * friendly has no case for this, so it reaches the generic fallback.
 */
class OAuthException(message: String, cause: Throwable? = null) : Exception(message, cause)
