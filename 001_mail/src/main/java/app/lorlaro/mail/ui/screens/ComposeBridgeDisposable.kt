/*
 * On dispose, clears the app's compose bridge only while it is still this bridge, so a newer one
 * stays.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import app.lorlaro.mail.AppState

internal class ComposeBridgeDisposable(private val app: AppState, private val bridge: ComposeBridgeImpl) : DisposableEffectResult {
  override fun dispose() {
    if (app.compose === bridge) app.compose = null
  }
}
