/*
 * Immutable value pairing a screen with a numeric key and an animation flag.
 */
package app.lorlaro.mail

data class StackEntry(val screen: Screen, val key: Long, val animate: Boolean)
