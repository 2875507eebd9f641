/*
 * Instantly shifts the swipe offset by amount, cancelling any animation in progress.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun swipeDelta(dx: Animatable<Float, AnimationVector1D>, amount: Float) {
    dx.snapTo(dx.value + amount)
}
