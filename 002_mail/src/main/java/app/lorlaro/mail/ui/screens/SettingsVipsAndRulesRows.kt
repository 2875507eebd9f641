/*
 * Draws rows for VIPs, rules, smart mailboxes and the outbox, taking counts from repo lists as
 * trailing text.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.Screen
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.ui.components.R

@Composable
private fun ColumnScope.SettingsVipsAndRulesRows(repo: MailRepo) {
    R("VIPs", icon = "star", trailing = repo.vips.size.toString(), to = Screen.Vip)
    // Only enabled rules count, so zero reads "None" and three read "3 on".
    val ruleCount = repo.rules.count { it.enabled }
    R(
        "Rules", icon = "rule",
        trailing = if (ruleCount == 0) "None" else "$ruleCount on",
        to = Screen.Rules,
    )
    R("Smart mailboxes", icon = "all_inbox", to = Screen.SmartEdit)
    // ob counts every outgoing entry; an empty outbox passes null as trailing instead of "0",
    // while two entries show "2".
    val ob = repo.outgoing.size
    R(
        "Outbox and local drafts", icon = "outbox",
        trailing = if (ob > 0) ob.toString() else null,
        to = Screen.Outbox,
    )
}
