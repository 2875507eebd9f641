/*
 * Renders the quick-reply list inside a column, where each row's edit action opens a text editor
 * through AppState and the last row opens the same editor empty. Saved text goes back into
 * repo.quickReplies, by index or by appending, and saveQuickReplies then stores it. Blank input is
 * ignored.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.ui.components.R
import app.lorlaro.mail.ui.theme.SndColors

// One row per quick reply (tap to edit), followed by a row that adds a new one.
@Composable
internal fun ColumnScope.TemplatesScreenItems(
    repo: MailRepo,
    c: SndColors,
    app: AppState,
) {
    // Iterates a copy of the list, so each row's index i is fixed when that row is composed.
    repo.quickReplies.toList().forEachIndexed { i, q ->
        val onEdit = remember(app, q, repo, i) {
            {
                app.editText(
                    icon = "Quick reply",
                    title = "Text",
                    initial = q,
                    onSave = { v -> updateQuickReply(repo = repo, index = i, v = v) },
                )
                // The trailing Unit makes the lambda return Unit whatever editText returns.
                Unit
            }
        }
        R(
            title = q,
            icon = "bolt",
            expansion = { TemplateRemoveButton.Render(c, repo, i) },
            onEdit = onEdit,
        )
    }
    val onAdd = remember(app, repo) {
        {
            app.editText(
                icon = "Quick reply",
                title = "Text",
                initial = "",
                hint = "Thanks, got it!",
                onSave = { v -> addQuickReply(repo = repo, v = v) },
            )
            Unit
        }
    }
    R(
        title = "Add quick reply",
        icon = "add",
        iconBg = c.accent,
        iconTint = c.accent,
        onEdit = onAdd,
    )
}

private fun updateQuickReply(repo: MailRepo, index: Int, v: String) {
    // Writing by index assumes the reply is still at the position captured when the row was
    // composed.
    if (v.isNotBlank()) { repo.quickReplies[index] = v; repo.saveQuickReplies() }
}

private fun addQuickReply(repo: MailRepo, v: String) {
    if (v.isNotBlank()) { repo.quickReplies.add(v); repo.saveQuickReplies() }
}
