package app.lorlaro.mail.ui.screens

import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.Sheet
import app.lorlaro.mail.ui.components.R
import java.util.UUID

/** Signatures, SigEdit, Templates, TemplateEdit, Rules, RuleEdit and Vip. */
@Composable
fun RulesScreen(app: AppState, s: Screen) {
    when (s) {
        Screen.Signatures -> SignaturesPage(app)
        is Screen.SigEdit -> SigEditPage(app, s.id)
        Screen.Templates -> TemplatesPage(app)
        is Screen.TemplateEdit -> TemplateEditPage(app, s.id)
        Screen.Rules -> RulesPage(app)
        is Screen.RuleEdit -> RuleEditPage(app, s)
        Screen.Vip -> VipPage(app)
        else -> {}
    }
}

/** A new id for a signature, template or rule, made the way the repo makes a rule's. */
internal fun newId(): String = UUID.randomUUID().toString().take(8)

/** Puts [item] in place of the entry with the same [id], or adds it at the end. */
internal fun <T> MutableList<T>.upsert(item: T, id: (T) -> String) {
    val i = indexOfFirst { id(it) == id(item) }
    if (i >= 0) this[i] = item else add(item)
}

/** A red row, in a group of its own, that asks before [remove] runs and the page closes. */
@Composable
internal fun DeleteRow(app: AppState, what: String, name: String, remove: () -> Unit) = Group {
    R("Delete $what", icon = "delete", danger = true, onClick = {
        app.showSheet(Sheet.Confirm("Delete $what?", "“$name” is deleted.", "Delete") { remove(); app.pop() })
    })
}
