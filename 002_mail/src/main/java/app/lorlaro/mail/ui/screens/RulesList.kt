package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.ui.components.GroupItem
import app.lorlaro.mail.ui.theme.SndColors

// Rules item loop inside the GroupList; each rule is rendered in its own GroupItem.
private class RulesList(private val repo: MailRepo, private val app: AppState, private val colors: SndColors) {
    @Composable
    fun ColumnScope.Content() {
        // Iterates a snapshot of the rules list.
        repo.rules.toList().forEachIndexed { index, r ->
            GroupItem {
                // The index is the rule's position in the copied list, so it matches repo.rules
                // only while that list stays unchanged.
                RuleRow(app, r, repo, index, colors)
            }
        }
    }
}
