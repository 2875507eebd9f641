/*
 * Renders one row of the rules list, working directly on the shared `repo.rules` list. Tapping the
 * row pushes the rule editor. The arrow buttons reorder the rule in place, and the trailing toggle
 * flips its enabled flag. Every change is followed by `saveRules()`. `index` must be this rule's
 * current position in `repo.rules`.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.data.Rule
import app.lorlaro.mail.ui.components.IconBtn
import app.lorlaro.mail.ui.components.Toggle
import app.lorlaro.mail.ui.components.tap
import app.lorlaro.mail.ui.theme.SndColors
import app.lorlaro.mail.ui.theme.ts

@Composable
internal fun RuleRow(app: AppState, rule: Rule, repo: MailRepo, index: Int, c: SndColors) {
    Row(Modifier.fillMaxWidth().heightIn(min = 52.dp)
        .tap { app.push(Screen.RuleEdit(rule.id)) }
        .padding(start = 4.dp, end = 16.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column {
            // Moving up removes the rule and reinserts it one slot earlier, so index 2 lands at 1
            // and the former neighbour shifts to 2. At index 0 the click does nothing and the
            // arrow is dimmed.
            IconBtn("keyboard_arrow_up", { if (index > 0) { repo.rules.removeAt(index); repo.rules.add(index - 1, rule); repo.saveRules() } },
                null, if (index > 0) c.tx2 else c.tx3.copy(alpha = 0.3f), 26.dp, 18f)
            // Mirror of the up move; at `lastIndex` the click is a no-op.
            IconBtn("keyboard_arrow_down", { if (index < repo.rules.lastIndex) { repo.rules.removeAt(index); repo.rules.add(index + 1, rule); repo.saveRules() } },
                null, if (index < repo.rules.lastIndex) c.tx2 else c.tx3.copy(alpha = 0.3f), 26.dp, 18f)
        }
        // `weight(1f)` takes the leftover width, keeping the toggle at the row's end.
        Column(Modifier.weight(1f).padding(vertical = 12.dp)) {
            Text(rule.name.ifBlank { "Untitled rule" }, style = ts(15.5f))
            // A rule bound to an account shows that account's short name after the summary
            val acct = rule.accountId?.let { " · " + (repo.account(it)?.short ?: "") } ?: ""
            Text("${rule.summary}$acct", style = ts(13f, 400, c.tx2))
        }
        // Swaps in a copy at `index` rather than mutating `rule`.
        Box(Modifier.tap { repo.rules[index] = rule.copy(enabled = !rule.enabled); repo.saveRules() }) { Toggle(rule.enabled) }
    }
}
