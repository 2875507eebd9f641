/*
 * Animates the swipe offset back to zero, suspending until the animation finishes.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun resetSwipe(dx: Animatable<Float, AnimationVector1D>) {
    dx.animateTo(0f)
}
