/*
 * Enumerates three kinds, Primary, Tonal and Ghost, with no other members.
 */
package app.lorlaro.mail.ui.components

enum class BtnKind { Primary, Tonal, Ghost }
