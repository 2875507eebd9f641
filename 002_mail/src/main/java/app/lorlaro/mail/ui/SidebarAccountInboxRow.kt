/*
 * Draws one account's Inbox entry in the sidebar through SideRow; it shows as selected for this
 * account's inbox with no folder open, and a click passes that inbox screen to app.root.
 */
package app.lorlaro.mail.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.data.Account

/**
 * Inbox row for one account inside the sidebar.
 */
internal class SidebarAccountInboxRow(
    private val cur: Screen.Inbox,
    private val account: Account,
    private val app: app.lorlaro.mail.AppState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // The badge is fixed at 0, and an open folder of this account leaves the row unselected.
        SideRow(
            label = "Inbox",
            icon = "inbox",
            badge = 0,
            selected =
                cur.accountId ==
                        account.id &&
                    cur.folder == null,
            onClick =
                remember(app, account) {
                    // Remembered per app and account, so the handler keeps one identity across
                    // recompositions.
                    val l = {
                        app.root(
                            Screen.Inbox(
                                null,
                                account.id,
                            ),
                        )
                    }
                    l
                },
        )
    }
}
