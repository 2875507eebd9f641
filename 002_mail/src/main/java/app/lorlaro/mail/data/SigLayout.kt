/*
 * Names the three layout presets a Signature is built with.
 */
package app.lorlaro.mail.data

enum class SigLayout { Classic, Minimal, Free }
