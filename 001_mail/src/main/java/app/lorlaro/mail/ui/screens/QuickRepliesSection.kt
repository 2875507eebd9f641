/*
 * Renders the quick-reply list inside a column as one row per stored reply, each with a remove
 * button and tap-to-edit, followed by an add row. Every change goes straight into
 * repo.quickReplies and is then persisted with saveQuickReplies.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.ui.components.IconBtn
import app.lorlaro.mail.ui.components.R
import app.lorlaro.mail.ui.theme.SndColors

@Composable
internal fun ColumnScope.QuickReplies(repo: MailRepo, c: SndColors, app: AppState) {
    // Iterate over a snapshot so rows can edit or remove entries of the live list.
    repo.quickReplies.toList().forEachIndexed { i, q ->
        R(
            q, null, "bolt",
            expansion = {
                IconBtn("remove_circle_outline", {
                    // The index comes from the snapshot taken at composition, so this removes
                    // whatever entry currently sits at that position.
                    repo.quickReplies.removeAt(i)
                    repo.saveQuickReplies()
                }, tint = c.tx3, size = 36.dp, iconSize = 20f)
            },
            onClick = { app.editText("Quick reply", "Text", q) {
                // Blank text is ignored, so an edit cannot empty an entry; deleting needs the
                // remove button.
                if (it.isNotBlank()) { repo.quickReplies[i] = it; repo.saveQuickReplies() }
            } },
        )
    }
    R("Add quick reply", null, "add", tint = c.accent, titleColor = c.accent, onClick = {
        app.editText("Quick reply", "Text", "", "Thanks, got it!") {
            // Blank input adds nothing.
            if (it.isNotBlank()) { repo.quickReplies.add(it); repo.saveQuickReplies() }
        }
    })
}
