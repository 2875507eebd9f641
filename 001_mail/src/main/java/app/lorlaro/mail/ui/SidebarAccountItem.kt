/*
 * Draws an account's header in the sidebar: a color dot, the upper-cased short name, a sync status
 * marker and an expand chevron. The shared closed list holds the ids of collapsed accounts.
 * Clicking adds or removes this id, and because the list is snapshot state, that recomposes
 * everything that reads it.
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

class SidebarAccountItem(
    private val account: Account,
    private val closed: SnapshotStateList<String>,
    private val colors: SndColors,
    private val repo: MailRepo,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // The padding before clip and tap spaces the row from its neighbours, while the padding
        // after tap stays inside the rounded clickable area.
        Row(Modifier.padding(start = 8.dp, top = 14.dp, end = 8.dp).fillMaxWidth().height(28.dp).clip(RoundedCornerShape(7.dp))
                .tap(onClick = {
                    // Toggle the account's folder tree open or closed
                    if (closed.contains(account.id)) closed.remove(account.id) else closed.add(account.id)
                }).padding(start = 8.dp, end = 6.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Account color indicator
            Dot(account.color, 8.dp)
            // weight(1f) gives the name the leftover width, so a long name is cut with an ellipsis
            // instead of pushing the icons out.
            Text(account.short.uppercase(), style = ts(11.5f, 700, colors.tx2, 0.04.em), modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A running sync takes priority over an error. A null or false syncing entry falls
            // through to the error check, and if neither applies no marker is drawn.
            if (repo.syncing[account.id] == true) CircularProgressIndicator(
                Modifier.size(12.dp), color = colors.tx3, strokeWidth = 1.5.dp
            )
            else if (account.syncError != null) Icon("error", null, 15f, colors.danger)
            // Points right while collapsed and down while expanded.
            Icon(
                if (closed.contains(account.id)) "chevron_right" else "expand_more",
                null, 16f, colors.tx3
            )
        }
    }
}
