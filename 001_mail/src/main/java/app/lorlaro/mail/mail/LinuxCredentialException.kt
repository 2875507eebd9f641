/*
 * Signals failure to use Linux credential storage, carrying a message meant for the user.
 */
package app.lorlaro.mail.mail

class LinuxCredentialException(message: String) : IllegalStateException(message)
