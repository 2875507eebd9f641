/*
 * Draws the sidebar's Outbox entry. It counts failed items in `repo.outgoing` on each composition
 * to pick the icon and tint, shows the badge number passed in, and on tap pushes the Outbox screen
 * onto `app`.
 */
package app.lorlaro.mail.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.data.OutState
import app.lorlaro.mail.ui.theme.SndColors

internal class SidebarOutboxRow(
    private val repo: app.lorlaro.mail.data.MailRepo,
    private val badge: Int,
    private val colors: SndColors,
    private val app: app.lorlaro.mail.AppState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        val outboxRows = repo.outgoing
        // For example, three outgoing items with one Failed give a count of 1, which switches the
        // icon to "error" with the danger tint.
        val failedCount =
            outboxRows.count {
                it.state == OutState.Failed
            }
        SideRow(
            label = "Outbox",
            icon = if (failedCount > 0) "error" else "outbox",
            badge = badge,
            selected = false,
            tint =
                if (failedCount > 0) {
                    colors.danger
                } else {
                    null
                },
            onClick =
                remember(app) {
                    // Remembered with `app` as key, so the same click lambda is kept across
                    // recompositions until `app` changes.
                    val l = {
                        app.push(
                            Screen.Outbox,
                        )
                    }
                    l
                },
        )
    }
}
