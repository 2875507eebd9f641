/*
 * Plays the splash animation. Two Animatables start at 0 and are driven by splashScreenAnimations
 * in a one-time effect; one fades and scales the mark, the other fades the app name in and slides
 * it up.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import app.lorlaro.mail.ui.components.SndMark
import app.lorlaro.mail.ui.theme.Snd
import app.lorlaro.mail.ui.theme.ts

/** Shown while the mail store loads: the mark grows in, then the name fades in below it. */
@Composable
fun SplashScreen() {
    val mark = remember { Animatable(0f) }
    val word = remember { Animatable(0f) }
    LaunchedEffect(Unit) { splashScreenAnimations(mark, word) }
    val c = Snd.c
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(Modifier.graphicsLayer {
            // At 0 the mark is invisible at 80% size, and at 1 it is opaque at full size; halfway,
            // 0.5 gives a scale of 0.9.
            alpha = mark.value; scaleX = 0.8f + 0.2f * mark.value; scaleY = scaleX
        }) { SndMark(96.dp) }
        // The name starts 12 px below its place and rises into it as word goes from 0 to 1.
        Column(Modifier.graphicsLayer { alpha = word.value; translationY = (1f - word.value) * 12f }) {
            Text("Lorlaro", style = ts(28f, 700, c.tx, letterSpacing = (-0.02f).em))
        }
    }
}
