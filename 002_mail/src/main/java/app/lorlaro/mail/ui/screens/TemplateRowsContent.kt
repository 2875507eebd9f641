package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.data.Template
import app.lorlaro.mail.ui.components.R

/** One row per saved template; tap to edit. The subtitle is the first
 *  60 chars of the body with newlines flattened to spaces, with a
 *  literal "..." suffix on overflow. */
internal class TemplateRowsContent(
    private val repo: MailRepo,
    private val editing: MutableState<Template?>,
) {
    @Composable fun ColumnScope.invoke() {
        repo.templates.forEach { t: Template ->
            val preview = t.body.replace("\n", " ").take(60)
                .let { if (t.body.length > 60) "$it..." else it }
            R(
                title = t.name,
                subtitle = preview,
                leadingIcon = "article",
                chevron = true,
                onClick = { editing.value = t },
            )
        }
    }
}
