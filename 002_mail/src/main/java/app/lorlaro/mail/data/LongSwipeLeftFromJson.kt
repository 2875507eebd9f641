/*
 * Maps a saved name to its SwipeAction by exact enum name; any other name throws
 * IllegalArgumentException.
 */
package app.lorlaro.mail.data

internal object LongSwipeLeftFromJson : (String) -> SwipeAction { override fun invoke(s: String) = SwipeAction.valueOf(s) }
