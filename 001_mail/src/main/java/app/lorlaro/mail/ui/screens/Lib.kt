/*
 * A plain value record of four strings: name, by, license and file.
 */
package app.lorlaro.mail.ui.screens

data class Lib(val name: String, val by: String, val license: String, val file: String)
