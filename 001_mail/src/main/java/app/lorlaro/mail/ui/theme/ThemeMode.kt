package app.lorlaro.mail.ui.theme

/**
 * System defers to the device's dark setting in LorlaroTheme.
 */
enum class ThemeMode { Light, Dark, System }
