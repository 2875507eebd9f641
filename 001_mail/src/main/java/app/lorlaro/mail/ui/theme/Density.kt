package app.lorlaro.mail.ui.theme

/** Layout density. */
enum class Density { Compact, Comfortable, Spacious }
