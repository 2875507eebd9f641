/*
 * Draws the app's floating toast as a composable that its animated-visibility container calls with
 * its scope. The incoming toast is copied into remembered state, so the bar keeps drawing it while
 * it animates out after the app clears it. A toast with countdownTo shows whole seconds left, and
 * a toast with undo adds a button that runs the action and then dismisses the toast through
 * AppState.
 */
package app.lorlaro.mail.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Toast
import app.lorlaro.mail.ui.components.tap
import app.lorlaro.mail.ui.theme.SndColors
import app.lorlaro.mail.ui.theme.ts

/** Floating action toast: the text (or, when [Toast.countdownTo] is set, a countdown in seconds)
 * and an optional [Toast.undo] button that runs the action and dismisses the toast. */
internal class ToastBar(
    private val toast: Toast?,
    private val colors: SndColors,
    private val app: AppState,
) : @Composable (AnimatedVisibilityScope) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        // Keep showing the last toast while the exit animation runs, after the app's toast is null
        val last = remember { mutableStateOf(toast) }
        // Only a non-null toast overwrites the cache, so a null toast leaves the previous one
        // drawn during the exit animation.
        if (toast != null) last.value = toast
        // Nothing is drawn until a toast has been seen at least once.
        val t = last.value ?: return
        val shape = RoundedCornerShape(14.dp)
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 50.dp)
                .shadow(12.dp, shape)
                .clip(shape)
                .background(colors.toastBg)
                .padding(start = 16.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            val countdownTo = t.countdownTo
            if (countdownTo != null) {
                // Keyed on t.key so a newer toast starts its own count. Seconds round up and never
                // go below zero: 2500 ms left gives (2500+999)/1000 = 3, and 1 ms left gives 1.
                val left = remember(t.key) {
                    mutableStateOf(((countdownTo - System.currentTimeMillis() + 999L) / 1000L).coerceAtLeast(0L))
                }
                // The effect restarts when t.key changes and hands ToastCountdown the same left
                // state that the label reads.
                LaunchedEffect(t.key, ToastCountdown(countdownTo, left))
                // At zero the seconds are dropped and the message ends with an ellipsis.
                val label = if (left.value > 0L) "${t.message} in ${left.value}s" else "${t.message}..."
                Text(label, modifier = Modifier.weight(1f).padding(vertical = 12.dp),
                    style = ts(14.5f, 400, colors.toastFg))
            } else {
                Text(t.message, modifier = Modifier.weight(1f).padding(vertical = 12.dp),
                    style = ts(14.5f, 400, colors.toastFg))
            }
            // The tap runs the undo action first, then dismisses the toast.
            t.undo?.let { undoAction ->
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier.heightIn(min = 40.dp).clip(RoundedCornerShape(10.dp))
                        .tap(onClick = { undoAction(); app.dismissToast() })
                        .padding(horizontal = 10.dp),
                ) { Text(t.undoLabel, style = ts(14.5f, 700, colors.toastAction)) }
            }
        }
    }
}
