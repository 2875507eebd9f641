/*
 * Draws one account's header row in the sidebar: a colour dot, the account's short name in upper
 * case, a sync status mark and a chevron. The row reads and changes the `closed` list it shares
 * with the caller, which holds the ids of collapsed accounts. A tap adds or removes this account's
 * id, and the chevron reads the same list. It also reads `repo.syncing` and `account.syncError` to
 * pick between a spinner, an error icon or nothing.
 */
package app.lorlaro.mail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.ui.components.Dot
import app.lorlaro.mail.ui.components.Icon
import app.lorlaro.mail.ui.components.tap
import app.lorlaro.mail.ui.theme.SndColors
import app.lorlaro.mail.ui.theme.ts

/**
 * Each instance serves as the composable content of one lazy list item and is invoked with that
 * item's scope.
 */
internal class SidebarAccountHeader(
    private val account: Account,
    private val closed: SnapshotStateList<String>,
    private val colors: SndColors,
    private val repo: app.lorlaro.mail.data.MailRepo,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Row(
            modifier =
                Modifier
                    .padding(start = 8.dp, top = 14.dp, end = 8.dp)
                    .fillMaxWidth()
                    .height(28.dp)
                    .clip(RoundedCornerShape(7.dp))
                    .run {
                        // toggles whether this account's folders are collapsed
                        val l: () -> Unit =
                            remember(account) {
                                {
                                    // Membership in `closed` is the collapsed flag. An id is added
                                    // only when absent, so each tap flips the state and the list
                                    // never holds this id twice.
                                    if (closed.contains(account.id)) {
                                        closed.remove(account.id)
                                    } else {
                                        closed.add(account.id)
                                    }
                                }
                            }
                        // The tap sits after `clip` and before the inner padding, so it covers the
                        // whole rounded 28dp area, including the 8dp and 6dp insets. The handler
                        // is remembered per account, so it is rebuilt only when `account` changes.
                        tap(
                            onClick = l,
                        )
                    }.padding(start = 8.dp, end = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Dot(account.color, size = 8.dp)
            // `weight(1f)` gives the name all leftover width, which pushes the status mark and
            // chevron to the right end. A long name is cut with an ellipsis on one line.
            Text(
                text = account.short.uppercase(),
                modifier = Modifier.weight(1f),
                style = ts(11.5f, 700, colors.tx2, 0.04.em),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A missing key gives null, and `== true` treats that as not syncing.
            val accountSyncing = repo.syncing[account.id] == true
            // The spinner takes priority: the error icon shows only when not syncing and
            // `syncError` is non-null, and neither shows otherwise.
            if (accountSyncing) {
                CircularProgressIndicator(
                    modifier = Modifier.size(12.dp),
                    color = colors.tx3,
                    strokeWidth = 1.5.dp,
                )
            } else if (account.syncError != null) {
                Icon(
                    "error",
                    size = 15f,
                    tint = colors.danger,
                )
            }
            // This reads the same list the tap toggles. For example, an id present in `closed`
            // shows `chevron_right` (collapsed), and removing it shows `expand_more`.
            Icon(
                if (closed.contains(account.id)) "chevron_right" else "expand_more",
                size = 16f,
                tint = colors.tx3,
            )
        }
    }
}
