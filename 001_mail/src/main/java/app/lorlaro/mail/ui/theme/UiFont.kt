package app.lorlaro.mail.ui.theme

/**
 * label is display text. Each entry needs a branch in LorlaroTheme.
 */
enum class UiFont(val label: String) {
    Figtree("Figtree"),
    PlusJakarta("Plus Jakarta Sans"),
    IbmPlex("IBM Plex Sans"),
}
