/*
 * ListRow draws one tappable list entry: an optional icon, then a title and an optional subtitle
 * that each stay on one line. It takes its colours from Snd.c and its vertical padding from rowPad
 * for the current Snd.density. It decides its click action itself: an explicit onClick, or else
 * pushing target through LocalNav. A row with neither gets no click handling at all.
 */
package app.lorlaro.mail.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.lorlaro.mail.Screen
import app.lorlaro.mail.ui.theme.Snd
import app.lorlaro.mail.ui.theme.ts

/**
 * A list entry: title and one-line subtitle after an icon in [tint]. With [leadImage] the icon
 * sits in a round tile. A tap runs [onClick], else opens [target].
 */
@Composable
fun ListRow(
    title: String,
    subtitle: String? = null,
    icon: String? = null,
    tint: Color? = null,
    leadImage: Boolean = false,
    target: Screen? = null,
    onClick: (() -> Unit)? = null,
) {
    val c = Snd.c
    val push = LocalNav.current
    // onClick wins over target. If both are null, click is null and the row gets no clickable
    // modifier. With LocalNav's default provider, a target row is still clickable, but the push
    // does nothing.
    val click = onClick ?: target?.let { s -> { push(s) } }
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp)
            .then(if (click != null) Modifier.clickable(onClick = click) else Modifier)
            .padding(horizontal = 16.dp, vertical = rowPad(Snd.density)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        if (icon != null) {
            // The default colours differ by style: a lead-image icon falls back to c.accent, at 20
            // inside a 40dp circle filled with that colour at 14% alpha, while a plain icon falls
            // back to c.tx2 at 22.
            if (leadImage) Box(
                Modifier.size(40.dp).clip(CircleShape).background((tint ?: c.accent).copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center,
            ) { Icon(icon, null, 20f, tint ?: c.accent) }
            else Icon(icon, null, 22f, tint ?: c.tx2)
        }
        // weight(1f) gives the text all the width left after the icon, so a long title is cut off
        // with an ellipsis instead of overflowing the row.
        Column(Modifier.weight(1f)) {
            Text(title, style = ts(15.5f, 500, c.tx), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // An empty subtitle is skipped like a null one. A given tint colours the subtitle too,
            // while the title always stays c.tx.
            if (!subtitle.isNullOrEmpty()) Text(
                subtitle, style = ts(13f, 400, tint ?: c.tx2), maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
