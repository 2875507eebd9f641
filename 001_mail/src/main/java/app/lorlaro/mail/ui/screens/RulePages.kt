package app.lorlaro.mail.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.Sheet
import app.lorlaro.mail.data.Rule
import app.lorlaro.mail.data.RuleAction
import app.lorlaro.mail.data.RuleField
import app.lorlaro.mail.ui.components.IconBtn
import app.lorlaro.mail.ui.components.R
import app.lorlaro.mail.ui.components.TextBtn
import app.lorlaro.mail.ui.theme.Snd

/** The rules in the order they are tried, a row for a new one, and the blocked senders with Unblock. */
@Composable
internal fun RulesPage(app: AppState) {
    val repo = app.repo
    val c = Snd.c
    Page(app, "Rules") {
        Group {
            with(RulesListContent(repo, app, c)) { invoke() }
            R("New rule", null, "add", tint = c.accent, titleColor = c.accent, go = Screen.RuleEdit())
        }
        val blocked = repo.rules.filter { it.blocked }
        if (blocked.isNotEmpty()) Group("Blocked senders") {
            for (rule in blocked) R(rule.value, icon = "block", expansion = { UnblockRule(c, repo, rule, app).invoke() })
        }
    }
}

/**
 * One rule: what is matched and its value, the action and its folder, the account, enabled; Save,
 * run now on the Inbox, Delete. A new rule from a message starts with its sender.
 */
@Composable
internal fun RuleEditPage(app: AppState, s: Screen.RuleEdit) {
    val repo = app.repo
    val old = remember(s) { repo.rules.firstOrNull { it.id == s.id } }
    var r by remember(s) { mutableStateOf(old ?: Rule(newId(), "", value = s.fromMessage?.let { repo.message(it)?.email } ?: "")) }
    val pick = { title: String, options: List<Pair<String, String>>, selected: String?, onPick: (String) -> Unit ->
        app.showSheet(Sheet.Pick(title, options, selected, onPick))
    }
    val save = {
        repo.rules.upsert(r) { it.id }
        repo.saveRules()
        app.pop()
    }
    Page(app, if (old == null) "New rule" else "Rule", actions = { TextBtn("Save", save) }) {
        Field(r.name, { r = r.copy(name = it) }, "Name", "Untitled rule")
        Group {
            R("When", value = r.field.label, chevron = true, onClick = {
                pick("When", RuleField.entries.map { it.name to it.label }, r.field.name) { r = r.copy(field = RuleField.valueOf(it)) }
            })
        }
        Field(r.value, { r = r.copy(value = it) }, "Contains", "ann@example.org")
        Group {
            R("Then", value = r.action.label, chevron = true, onClick = {
                pick("Then", RuleAction.entries.map { it.name to it.label }, r.action.name) { r = r.copy(action = RuleAction.valueOf(it)) }
            })
            if (r.action == RuleAction.Move) R("Folder", value = r.target ?: "Choose", chevron = true, onClick = {
                val folders = repo.folders.filter { r.accountId == null || it.accountId == r.accountId }.distinctBy { it.path }
                pick("Folder", folders.map { it.path to it.name }, r.target) { r = r.copy(target = it) }
            })
            R("Account", value = repo.account(r.accountId)?.short ?: "All accounts", chevron = true, onClick = {
                pick("Account", listOf("" to "All accounts") + repo.accounts.map { it.id to it.short }, r.accountId ?: "") {
                    r = r.copy(accountId = it.ifEmpty { null })
                }
            })
            R("Enabled", checked = r.enabled, onCheckedChange = { r = r.copy(enabled = it) })
        }
        Group {
            R("Run now on the Inbox", icon = "play_arrow", onClick = {
                val rule = r
                app.launch {
                    val n = repo.runRuleNow(rule)
                    app.toast("The rule matched $n message${if (n == 1) "" else "s"}")
                }
            })
        }
        if (old != null) DeleteRow(app, "rule", old.name) { repo.rules.removeAll { it.id == old.id }; repo.saveRules() }
    }
}

/** The VIP addresses, each with a remove button, and a row that adds one. */
@Composable
internal fun VipPage(app: AppState) {
    val repo = app.repo
    val c = Snd.c
    Page(app, "VIPs") {
        Group {
            for (v in repo.vips.toList()) R(v, icon = "star", expansion = {
                IconBtn("remove_circle_outline", { repo.removeVip(v) }, "Remove $v", c.tx3)
            })
            R("Add VIP", null, "add", tint = c.accent, titleColor = c.accent, onClick = {
                app.editText("Add VIP", "Email address", placeholder = "ann@example.org", kind = "email") { repo.addVip(it.trim()) }
            })
        }
    }
}
