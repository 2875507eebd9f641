/*
 * Actions a rule can run; labels are lowercased in Rule.summary.
 */
package app.lorlaro.mail.data

enum class RuleAction(val label: String) {
    Move("Move to folder"),
    Read("Mark as read"),
    Flag("Flag"),
    Archive("Archive"),
    Trash("Move to Trash"),
    Vip("Add sender to VIPs"),
}
