/*
 * Draws the switch that hides app content in the app switcher. It shows the current secureScreen
 * setting and writes changes back through AppState. The change handler is cached in the
 * composition, keyed on app. It updates the state by copying the value it is given with only
 * secureScreen replaced. The body takes its composer and change bits from this class's own
 * properties rather than from invoke's parameters.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import app.lorlaro.mail.AppInfo
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.ui.components.R

import kotlin.jvm.functions.Function3

// Group content in AppLockScreen: secure screen toggle
internal class AppLockHideContentRow(
        private val settings: MailSettings,
        private val app: AppState
    ) {
    /** The composition this content runs in, under the name the body uses. */
    private val `$composer`: Composer
        @Composable get() = currentComposer

    /** No argument is known to be unchanged, so the content always runs. */
    private val `$changed`: Int = 0

    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    operator fun invoke(
            `$this$G`: ColumnScope,
            composer: Composer,
            changed: Int
    ): Unit {
        // With $changed fixed at 0, (0 and 0b10001) xor 0b10000 gives 0b10000, so the else branch
        // is never reached.
        if ((`$changed` and 0b10001 xor 0b10000) != 0 || !`$composer`.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                        725946353,
                        `$changed`,
                        -1,
                        "app.lorlaro.mail.ui.screens.AppLockScreen.<anonymous>.<anonymous> (Settings.kt:854)"
                )
            }
            val subtitle = AppInfo.text.secureScreen
            // The checked state comes from the settings object given to the constructor, not from
            // app.
            val secureScreen = settings.secureScreen
            `$composer`.startReplaceGroup(-1171152247)
            val tmp7 = `$composer`.changed(app)
            val tmp8 = app
            val tmp9 = `$composer`.rememberedValue()
            var tmp10: Any? = tmp9
            // The handler is rebuilt only when app changes or nothing is stored. It captures only
            // app, so a new settings object does not need a new handler.
            if (tmp7 || tmp9 === Composer.Companion.Empty) {
                val value = { p0: Boolean -> tmp8.set { it.copy(secureScreen = p0) } }
                tmp10 = value
                `$composer`.updateRememberedValue(tmp10)
            }
            val onSecureScreen = tmp10 as Function1<Boolean, Unit>
            `$composer`.endReplaceGroup()
            R(label = "Hide content in app switcher", sub = subtitle, checked = secureScreen, onCheckedChange = onSecureScreen)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
