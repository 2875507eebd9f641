package app.lorlaro.mail.data

/**
 * Same mapping as JsonSettingsClosure1x1; an unknown or mis-cased name throws
 * IllegalArgumentException.
 */
internal object JsonSettingsClosure1x2 : (String) -> SwipeAction { override fun invoke(s: String) = SwipeAction.valueOf(s) }
