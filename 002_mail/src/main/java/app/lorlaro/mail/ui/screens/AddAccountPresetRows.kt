/*
 * Draws one tappable row for each built-in mail provider, each with a coloured leading badge. A
 * tap opens the Setup screen for that provider. invoke loops over a fixed list of two providers.
 * For each one it builds the badge content and a click handler that is cached in the composition,
 * then hands both to R. The handler reads the typed email only when it fires, so a tap always sees
 * the latest text.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.graphics.Color

import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.ui.components.R

import kotlin.jvm.functions.Function3

// Group content in AddAccountScreen: one row per preset provider
internal class AddAccountPresetRows(
        private val app: AppState,
        private val emailDelegate: MutableState<String>
    ) {

    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    operator fun invoke(
            `$this$G`: ColumnScope,
            composer: Composer,
            changed: Int
    ): Unit {
        // The caller's composer and change bits, under the names the body uses.
        val `$composer` = composer
        val `$changed` = changed
        // A composer that is skipping jumps straight to the group end only when the masked change
        // bits equal 0b10000.
        if ((`$changed` and 0b10001 xor 0b10000) != 0 || !`$composer`.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                        -525239518,
                        `$changed`,
                        -1,
                        "app.lorlaro.mail.ui.screens.AddAccountScreen.<anonymous>.<anonymous> (Settings.kt:305)"
                )
            }
            // Each triple holds a provider id, a display name and a badge colour; the id is what
            // Setup receives.
            val providers: List<Triple<String, String, Color>> = listOf(Triple("ox", "OX App Suite", Color(0xFF2E7D6F)), Triple("zoho", "Zoho Mail", Color(0xFFE42527)))
            for (pv in providers) {
                val pid = pv.first
                val pname = pv.second
                val pcol = pv.third
                // Leading badge drawn in the provider's colour
                val leading: @Composable () -> Unit = { AccountRowContent(pcol, pid) }
                val tmp4 = `$composer`
                var tmp5 = false
                // The handler is stored in the composition and reused on later passes. It is
                // rebuilt only when app or pid differs from the last pass, or when nothing is
                // stored yet.
                tmp4.startReplaceGroup(729526089)
                val tmp7 = tmp5 or `$composer`.changed(app)
                val tmp8 = tmp7 or `$composer`.changed(pid)
                val tmp9 = `$composer`.rememberedValue()
                var tmp10: Any? = tmp9
                if (tmp8 || tmp9 === Composer.Companion.Empty) {
                    val value = {
                                val e = emailDelegate.value
                                app.push(Screen.Setup(if (e.contains('@')) e else "", pid))
                            }
                    tmp10 = value
                    `$composer`.updateRememberedValue(tmp10)
                }
                val value2 = tmp10 as Function0<Unit>
                `$composer`.endReplaceGroup()
                val value4 = value2
                R(label = pname, chevron = true, leading = leading, onClick = value4)
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
