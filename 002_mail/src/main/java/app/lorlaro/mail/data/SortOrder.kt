/*
 * Sort choices, each carrying the text shown for it.
 */
package app.lorlaro.mail.data

enum class SortOrder(val label: String) {
    Newest("Newest first"),
    Oldest("Oldest first"),
    Sender("Sender"),
}
