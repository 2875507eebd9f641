/*
 * Renders one GroupItem per rule in MailRepo, each wrapping a RulesItemContent built from the
 * shared app state, repo and colours.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.ui.components.GroupItem
import app.lorlaro.mail.ui.theme.SndColors

/**
 * The list behind [RulesScreen]: one group item per rule.
 */
class RulesListContent(
    private val repo: MailRepo,
    private val app: AppState,
    private val colors: SndColors,
) {
    @Composable
    fun ColumnScope.invoke() {
        // Loops over the list made by toList() and pairs each rule with its zero-based position,
        // so the third rule is passed on with i = 2.
        for ((i, rl) in repo.rules.toList().withIndex()) {
            GroupItem(
                RulesItemContent(
                    app = app,
                    rl = rl,
                    repo = repo,
                    i = i,
                    colors = colors,
                )
            )
        }
    }
}
