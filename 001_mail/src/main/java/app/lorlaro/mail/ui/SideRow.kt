/*
 * Draws one clickable sidebar row with optional icon, label and count, with padding growing with
 * depth. Each pair of alias parameters is resolved with the elvis operator, and the first name
 * given wins. Selection switches the background, the label weight and the text colours to accent.
 */
package app.lorlaro.mail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
 * A desktop sidebar row: icon, label and a count (hidden at 0), highlighted when [selected] and
 * indented by [depth]. [iconName] and [badge] are other names for [icon] and [count]; [tint]
 * colours the icon.
 */
@Composable
fun SideRow(
    label: String,
    icon: String? = null,
    count: Int = 0,
    selected: Boolean = false,
    depth: Int = 0,
    tint: Color? = null,
    iconName: String? = null,
    badge: Int? = null,
    onClick: () -> Unit,
) {
    val c = Snd.c
    // badge wins whenever it is non-null. With badge 0 and count 5, n is 0 and no number is shown.
    val n = badge ?: count
    Row(
        Modifier.padding(horizontal = 8.dp).fillMaxWidth().height(30.dp).clip(RoundedCornerShape(7.dp))
            .background(if (selected) c.accentSoft else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(start = 8.dp + 14.dp * depth, end = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // icon takes precedence over iconName; with neither, no icon is drawn and the label starts
        // at the padding.
        val ic = icon ?: iconName
        // An explicit tint overrides the selected and unselected icon colours.
        if (ic != null) Icon(ic, null, 18f, tint ?: if (selected) c.accent else c.tx2)
        Text(
            label, style = ts(13.5f, if (selected) 600 else 500, if (selected) c.accent else c.tx),
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
        )
        // Counts of zero or below show nothing.
        if (n > 0) Text(n.toString(), style = ts(12f, 600, if (selected) c.accent else c.tx3))
    }
}
