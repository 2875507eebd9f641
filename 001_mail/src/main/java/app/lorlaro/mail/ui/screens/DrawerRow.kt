/*
 * Draws one drawer entry as a single Row. Its modifier chain sets, in order, the outer margin, the
 * 44dp height, the pill-shaped highlight, the click and long-press handling, and then the inner
 * indent. The selected flag switches the icon, label and count to the accent colour, and tint can
 * override the icon's colour alone.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.lorlaro.mail.ui.components.Icon
import app.lorlaro.mail.ui.theme.Snd
import app.lorlaro.mail.ui.theme.ts

/**
 * A row of the compact navigation drawer: icon, name and a count (hidden at 0), highlighted when
 * [selected]; [nested] rows sit under an account and indent further by [depth]. [title] and
 * [onLongClick] are other names for [name] and [onLong].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun DrawerRow(
    name: String = "",
    icon: String,
    count: Int = 0,
    selected: Boolean = false,
    nested: Boolean = false,
    depth: Int = 0,
    tint: Color? = null,
    title: String? = null,
    onLong: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    val c = Snd.c
    // Order matters here. The 10dp margin comes before the clip and background, so the highlight
    // pill sits inside it. The indent padding comes after combinedClickable, so the whole pill,
    // indent included, takes clicks. Indent example: a nested row at depth 2 gets 28 + 14 × 2 =
    // 56dp, and a top-level row gets 14dp.
    Row(
        Modifier.padding(horizontal = 10.dp).fillMaxWidth().height(44.dp).clip(RoundedCornerShape(22.dp))
            .background(if (selected) c.accentSoft else Color.Transparent)
            .combinedClickable(onLongClick = onLong ?: onLongClick, onClick = onClick)
            .padding(start = (if (nested) 28.dp else 14.dp) + 14.dp * depth, end = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Icon(icon, null, 22f, tint ?: if (selected) c.accent else c.tx2)
        // title overrides name, and with neither set the label is empty. weight(1f) lets the label
        // take the spare width and ellipsize, which pushes the count to the end.
        Text(
            title ?: name, style = ts(15f, if (selected) 600 else 500, if (selected) c.accent else c.tx),
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
        )
        // A count of zero or below shows nothing.
        if (count > 0) Text(count.toString(), style = ts(13f, 600, if (selected) c.accent else c.tx3))
    }
}
