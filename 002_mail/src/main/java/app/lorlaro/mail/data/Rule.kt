/*
 * Describes one mail filter rule and turns it into a readable summary line.
 */
package app.lorlaro.mail.data

import androidx.compose.runtime.Immutable

@Immutable
data class Rule(
    val id: String,
    val name: String,
    val enabled: Boolean = true,
    val accountId: String? = null,
    val field: RuleField = RuleField.From,
    val value: String = "",
    val action: RuleAction = RuleAction.Move,
    val target: String? = null, // folder for Move
    val blocked: Boolean = false,
) {
    /**
     * For example, From, news, Move to Promo reads: From contains “news”, then move to folder
     * Promo; the target is appended only for Move.
     */
    val summary: String
        get() = "${this.field.label} contains “$value”, then ${action.label.lowercase()}" +
            if (action == RuleAction.Move && target != null) " $target" else ""
}
