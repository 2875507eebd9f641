package app.lorlaro.mail.ui.components

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.lorlaro.mail.ui.theme.Fonts
import app.lorlaro.mail.ui.theme.Snd

/**
 * A Material Symbols icon: [name] is the ligature name ("inbox", "chevron_right", ...), drawn as
 * text in [Fonts.Symbols] at [size] sp. A name the font has no ligature for would show as its
 * letters, wider than one glyph; such a name is drawn as a plain rounded square in [tint] instead.
 * Without a [contentDescription] the icon is hidden from accessibility, so the ligature name is
 * never read out.
 */
@Composable
fun Icon(name: String, contentDescription: String? = null, size: Float = 22f, tint: Color = Snd.c.tx2) {
    val style = TextStyle(fontFamily = Fonts.Symbols, fontSize = size.sp, lineHeight = size.sp, color = tint)
    val measurer = rememberTextMeasurer()
    val em = with(LocalDensity.current) { size.sp.toPx() }
    val lacking = remember(name, size, em) { measurer.measure(name, style, softWrap = false, maxLines = 1).size.width > em * 1.5f }
    val semantics = Modifier.clearAndSetSemantics { if (contentDescription != null) this.contentDescription = contentDescription }
    if (lacking) Box(semantics.size(size.dp), contentAlignment = Alignment.Center) {
        Box(Modifier.size((size * 0.7f).dp).clip(RoundedCornerShape((size * 0.18f).dp)).background(tint))
    }
    else BasicText(name, modifier = semantics, style = style, maxLines = 1, softWrap = false)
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
