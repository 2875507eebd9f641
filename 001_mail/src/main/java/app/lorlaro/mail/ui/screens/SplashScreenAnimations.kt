/*
 * Starts two child coroutines in the receiver scope, each tweening one Animatable to 1 over 600 ms
 * with sndEase.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import app.lorlaro.mail.ui.components.sndEase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Animates both values to 1 in parallel; the second one starts 250 ms later. */
suspend fun CoroutineScope.splashScreenAnimations(
    a1: Animatable<Float, AnimationVector1D>, a2: Animatable<Float, AnimationVector1D>
) {
    // launch returns at once, so this function returns before either animation ends; cancelling
    // the scope stops both.
    launch {
        a1.animateTo(
            1f,
            animationSpec = tween(
                durationMillis = 600,
                easing = sndEase
            )
        )
    }
    launch {
        // With 600 ms tweens, a1 finishes near 600 ms and a2 near 850 ms.
        delay(250L)
        a2.animateTo(
            1f,
            animationSpec = tween(
                durationMillis = 600,
                easing = sndEase
            )
        )
    }
}
