package app.lorlaro.mail.ui.screens

private data class Lib(val name: String, val by: String, val license: String, val file: String)
