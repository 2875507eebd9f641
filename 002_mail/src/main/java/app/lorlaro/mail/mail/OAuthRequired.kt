package app.lorlaro.mail.mail

/**
 * Thrown when an account needs a fresh sign-in.
 */
class OAuthRequired(message: String) : Exception(message)
