package app.lorlaro.mail.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** The toast's countdown: once a second sets [left] to the whole seconds until [countdownTo], stopping at 0. */
internal class ToastCountdown(
    private val countdownTo: Long,
    private val left: MutableState<Long>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (left.value > 0L) {
            delay(1_000L)
            left.value = ((countdownTo - System.currentTimeMillis() + 999L) / 1000L).coerceAtLeast(0L)
        }
    }
}
