package app.lorlaro.mail.desktop

import androidx.compose.runtime.DisposableEffectResult

/**
 * Clears the platform notifier when the owning effect leaves composition.
 */
internal class NotifierDisposer(val platform: DesktopPlatform) : DisposableEffectResult {
    override fun dispose() {
        platform.notifier = null
    }
}
