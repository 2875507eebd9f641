package app.lorlaro.mail.data

/**
 * How to authenticate with a provider's mail servers.
 * [Password] uses a username and password; [OAuth] signs in with OAuth.
 */
enum class AuthKind { Password, OAuth }
