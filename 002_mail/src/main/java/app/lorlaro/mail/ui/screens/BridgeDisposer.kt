/*
 * Clears app.compose when a disposable effect ends, but only while it still holds this bridge, so
 * a newer bridge stays registered.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import app.lorlaro.mail.AppState
import app.lorlaro.mail.ComposeBridge

internal class BridgeDisposer(
    private val app: AppState,
    private val bridge: ComposeBridge,
) : DisposableEffectResult {
        override fun dispose() {
            if (app.compose === bridge) app.compose = null
        }
    }
