/*
 * Maps a string to the SwipeAction of that exact enum name, throwing for any unknown name.
 */
package app.lorlaro.mail.data

internal object SwipeRightFromJson : (String) -> SwipeAction { override fun invoke(s: String) = SwipeAction.valueOf(s) }
