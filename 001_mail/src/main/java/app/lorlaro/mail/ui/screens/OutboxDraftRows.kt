/*
 * Renders each draft as a tappable row in list order, and each row's target reopens the compose
 * screen with that draft's id.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.Screen
import app.lorlaro.mail.data.Outgoing
import app.lorlaro.mail.ui.Fmt
import app.lorlaro.mail.ui.components.ListRow

internal class OutboxDraftRows(private val drafts: List<Outgoing>) {
    @Composable
    fun ColumnScope.Content() {
        for (d in drafts) {
            // An empty recipient list joins to a blank string, so "No recipients" appears before
            // the update time.
            ListRow(d.subject.ifBlank { "(no subject)" }, run { val wh = d.to.joinToString(transform = { shortName(it) }); (wh.ifBlank { "No recipients" }) + " · " + Fmt.short(d.updated) }, "draft", target = Screen.Compose(draftId = d.id))
        }
    }
}
