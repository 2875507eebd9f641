package app.lorlaro.mail.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.data.RichHtml
import app.lorlaro.mail.data.Template
import app.lorlaro.mail.ui.components.R
import app.lorlaro.mail.ui.components.TextBtn
import app.lorlaro.mail.ui.theme.Snd
import com.mohamedrejeb.richeditor.model.RichTextState

/** The templates, a row for a new one, and the quick replies. A template being edited opens in [TemplateEditPage]. */
@Composable
internal fun TemplatesPage(app: AppState) {
    val repo = app.repo
    val c = Snd.c
    val editing = remember { mutableStateOf<Template?>(null) }
    LaunchedEffect(editing.value) {
        val t = editing.value ?: return@LaunchedEffect
        editing.value = null
        app.push(Screen.TemplateEdit(t.id))
    }
    Page(app, "Templates") {
        Group {
            Templates(repo, editing)
            R("New template", null, "add", tint = c.accent, titleColor = c.accent, go = Screen.TemplateEdit("new"))
        }
        Group("Quick replies") { QuickReplies(repo, c, app) }
    }
}

/**
 * One template's name and rich body; "new" (or an id no template has) makes one. Save keeps it (an
 * empty name becomes the body's first line, as a template saved from a mail is named), Delete asks first.
 */
@Composable
internal fun TemplateEditPage(app: AppState, id: String) {
    val repo = app.repo
    val old = remember(id) { repo.templates.firstOrNull { it.id == id } }
    var name by remember(id) { mutableStateOf(old?.name ?: "") }
    val rich = remember(id) { RichTextState().also { RichHtml.load(it, old?.html, old?.body ?: "") } }
    val save = {
        val (text, html) = RichHtml.save(rich)
        val t = Template(old?.id ?: newId(), name.ifBlank { text.lineSequence().first().take(40) }, text, html)
        repo.templates.upsert(t) { it.id }
        repo.saveTemplates()
        app.pop()
    }
    Page(app, if (old == null) "New template" else "Template", actions = { TextBtn("Save", save) }) {
        Field(name, { name = it }, "Name", "Meeting follow-up")
        RichField(rich, "Text", "Hi {first},")
        if (old != null) DeleteRow(app, "template", old.name) { repo.templates.removeAll { it.id == id }; repo.saveTemplates() }
    }
}
