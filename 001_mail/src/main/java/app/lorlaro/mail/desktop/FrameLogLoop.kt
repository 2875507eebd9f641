package app.lorlaro.mail.desktop

import androidx.compose.runtime.withFrameNanos

// Reports every rendered frame to FrameLog.
suspend fun frameLogLoop() {
        // Never returns; it ends only when its coroutine is cancelled.
        while (true) withFrameNanos { FrameLog.frame(it) }
}
