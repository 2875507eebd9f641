package app.lorlaro.mail.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.lorlaro.mail.ui.theme.Snd
import app.lorlaro.mail.ui.theme.ts

/** Switch colours from the theme: accent track when on, a grey track when off. */
@Composable
internal fun switchColors(): SwitchColors {
    val c = Snd.c
    return SwitchDefaults.colors(
        checkedThumbColor = c.onAccent, checkedTrackColor = c.accent, checkedBorderColor = c.accent,
        uncheckedThumbColor = c.tx3, uncheckedTrackColor = c.surface3, uncheckedBorderColor = c.tx3,
    )
}

/** A round icon button [size] across; [name] (or [icon]) is the ligature, drawn at [iconSize] (or [iconSp]) sp. */
@Composable
fun IconBtn(
    name: String = "",
    onClick: () -> Unit,
    contentDescription: String? = null,
    tint: Color = Snd.c.tx2,
    size: Dp = 36.dp,
    iconSize: Float = 20f,
    icon: String? = null,
    iconSp: Float? = null,
) {
    Box(Modifier.size(size).clip(CircleShape).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Icon(icon ?: name, contentDescription, iconSp ?: iconSize, tint)
    }
}

/** A borderless text button: [text] at [size] sp in [color], [padH] to each side. */
@Composable
fun TextBtn(text: String, onClick: () -> Unit, color: Color = Snd.c.accent, size: Float = 14.5f, padH: Dp = 12.dp) {
    Box(
        Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(horizontal = padH, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text, style = ts(size, 600, color)) }
}

/** A switch that only shows [on]; the caller handles the tap. */
@Composable
fun Toggle(on: Boolean) {
    Switch(checked = on, onCheckedChange = null, colors = switchColors())
}
