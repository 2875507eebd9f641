/*
 * Parses a string into the NotifMode constant of that exact name; unknown names throw
 * IllegalArgumentException.
 */
package app.lorlaro.mail.data

internal object NotifModeFromJson : (String) -> NotifMode { override fun invoke(s: String) = NotifMode.valueOf(s) }
