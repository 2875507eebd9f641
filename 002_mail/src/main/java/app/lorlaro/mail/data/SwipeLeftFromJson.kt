package app.lorlaro.mail.data

/**
 * Same mapping as SwipeRightFromJson; an unknown or mis-cased name throws
 * IllegalArgumentException.
 */
internal object SwipeLeftFromJson : (String) -> SwipeAction { override fun invoke(s: String) = SwipeAction.valueOf(s) }
