/*
 * Holds one slide's title, body text and list of icon strings as an immutable value.
 */
package app.lorlaro.mail.ui.screens

internal data class Slide(val title: String, val body: String, val icons: List<String>)
