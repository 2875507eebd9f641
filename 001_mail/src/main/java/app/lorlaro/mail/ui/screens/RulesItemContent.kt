package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.data.Rule
import app.lorlaro.mail.ui.theme.SndColors

/** The content of one rule's group item: its [RuleRow]. */
internal fun RulesItemContent(app: AppState, rl: Rule, repo: MailRepo, i: Int, colors: SndColors): @Composable ColumnScope.() -> Unit =
    { RuleRow(app, rl, repo, i, colors) }
