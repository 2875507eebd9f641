/*
 * Notification filter choices, each paired with its user-facing settings label.
 */
package app.lorlaro.mail.data

enum class NotifMode(val label: String) {
    All("All new mail"), Focused("Focused Inbox only"), Vip("VIPs and Focused"), VipOnly("VIPs only"), None("None")
}
