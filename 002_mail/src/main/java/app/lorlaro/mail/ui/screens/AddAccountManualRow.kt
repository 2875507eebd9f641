/*
 * Draws one row in a column that opens the Setup screen in manual mode and passes along the email
 * typed so far. The body is skipped when the caller reports nothing changed.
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

import app.lorlaro.mail.Screen
import app.lorlaro.mail.ui.components.R

import kotlin.jvm.functions.Function3

// Group content in AddAccountScreen: manual IMAP setup
internal class AddAccountManualRow(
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
        // The mask keeps bits 0 and 4 and flips bit 4, so the result is zero only when the masked
        // value is 0b10000. With changed = 0b10000 the body may be skipped if the composer is
        // skipping; 0 or 0b10001 always runs it.
        if ((`$changed` and 0b10001 xor 0b10000) != 0 || !`$composer`.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                        91491019,
                        `$changed`,
                        -1,
                        "app.lorlaro.mail.ui.screens.AddAccountScreen.<anonymous>.<anonymous> (Settings.kt:316)"
                )
            }
            // The email is read when the row is composed and passed as is, even without an '@'.
            R(label = "Other IMAP account", sub = "Enter server settings yourself", icon = "dns", to = Screen.Setup(emailDelegate.value, manual = true))
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
