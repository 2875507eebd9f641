package app.lorlaro.mail.ui.components

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.lorlaro.mail.ui.theme.Fonts
import app.lorlaro.mail.ui.theme.Snd

/**
 * A Material Symbols icon: [name] is the ligature name ("inbox", "chevron_right", ...), drawn as
 * text in [Fonts.Symbols] at [size] sp. Without a [contentDescription] the icon is hidden from
 * accessibility, so the ligature name is never read out.
 */
@Composable
fun Icon(name: String, contentDescription: String? = null, size: Float = 22f, tint: Color = Snd.c.tx2) {
    BasicText(
        name,
        modifier = Modifier.clearAndSetSemantics { if (contentDescription != null) this.contentDescription = contentDescription },
        style = TextStyle(fontFamily = Fonts.Symbols, fontSize = size.sp, lineHeight = size.sp, color = tint),
        maxLines = 1,
        softWrap = false,
    )
}

/** A filled circle, e.g. an account's colour. */
@Composable
fun Dot(color: Color, size: Dp = 8.dp) {
    Box(Modifier.size(size).clip(CircleShape).background(color))
}

/** Runs [onClick] on a tap or click of this element. */
fun Modifier.tap(onClick: () -> Unit): Modifier = clickable(onClick = onClick)

/** The app's standard easing: quick start, long gentle settle. */
val sndEase: Easing = CubicBezierEasing(0.2f, 0f, 0f, 1f)
