/*
 * Message fields a rule can test, each with a display label.
 */
package app.lorlaro.mail.data

enum class RuleField(val label: String) {
    From("From"),
    To("To"),
    Subject("Subject"),
    Any("From or subject"),
}
