/*
 * Adds the entries for VIPs, rules, smart mailboxes and the outbox, taking their trailing counts
 * from MailRepo while composing.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.Screen
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.ui.components.R as Row

class VipsAndRulesContent(private val repo: MailRepo) {
    @Composable
    fun ColumnScope.invoke() {
        // The things that sort mail: VIPs, rules and smart mailboxes.
        Row(
            "VIPs",
            icon = "star",
            trailing = repo.vips.size.toString(),
            go = Screen.Vip,
        )
        // Only enabled rules are counted: with three rules and two of them enabled, the entry
        // reads "2 on", and with none enabled it reads "None" even when disabled rules exist.
        val active = repo.rules.count { it.enabled }
        Row(
            "Rules",
            icon = "rule",
            trailing = if (active == 0) "None" else "$active on",
            go = Screen.Rules,
        )
        Row(
            "Smart mailboxes",
            icon = "all_inbox",
            go = Screen.SmartEdit,
        )
        // The outbox shows a count only while something is waiting.
        val waiting = repo.outgoing.size
        // An empty outgoing list passes null here rather than "0".
        Row(
            "Outbox and local drafts",
            icon = "outbox",
            trailing = if (waiting > 0) waiting.toString() else null,
            go = Screen.Outbox,
        )
    }
}
