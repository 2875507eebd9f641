/*
 * Draws the app lock section: a Require unlock switch and, when the lock is both enabled and
 * available, a Lock after row that opens a picker sheet. The switch writes appLock through
 * AppState only when can is true. The Lock after row turns the stored seconds into a label and
 * offers four fixed delays. Both click handlers are cached in the composition and rebuilt only
 * when a value they capture changes.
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
import app.lorlaro.mail.Sheet
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.ui.components.R

import kotlin.jvm.functions.Function3

// Group content in AppLockScreen: lock toggle and lock delay
internal class AppLockRows(
        private val settings: MailSettings,
        private val can: Boolean,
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
        if ((`$changed` and 0b10001 xor 0b10000) != 0 || !`$composer`.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                        1856696790,
                        `$changed`,
                        -1,
                        "app.lorlaro.mail.ui.screens.AppLockScreen.<anonymous>.<anonymous> (Settings.kt:847)"
                )
            }
            // The switch shows on only if appLock is set and can is true, so a stored appLock
            // still shows as off while can is false.
            val requireUnlock = settings.appLock && can
            `$composer`.startReplaceGroup(-1171182617)
            // The handler is keyed on both app and can because it captures both; a change in can
            // must switch it between writing appLock and reporting an error.
            val tmp8 = `$composer`.changed(app) or `$composer`.changed(can)
            val tmp9 = can
            val tmp10 = app
            val tmp11 = `$composer`.rememberedValue()
            var tmp12: Any? = tmp11
            if (tmp8 || tmp11 === Composer.Companion.Empty) {
                val value = { p0: Boolean ->
                            if (tmp9) {
                                tmp10.set { it.copy(appLock = p0) }
                            } else {
                                // When can is false, the toggle never writes appLock and reports
                                // lockSetupShort instead.
                                tmp10.err(AppInfo.text.lockSetupShort)
                            }
                        }
                tmp12 = value
                `$composer`.updateRememberedValue(tmp12)
            }
            val onRequireUnlock = tmp12 as Function1<Boolean, Unit>
            `$composer`.endReplaceGroup()
            R(label = "Require unlock", checked = requireUnlock, onCheckedChange = onRequireUnlock)
            // This is the same condition as requireUnlock, so the delay row appears exactly when
            // the switch shows on.
            if (settings.appLock && can) {
                val lockAfterLabel = "Lock after"
                // Values other than the three listed fall back to whole minutes by integer
                // division, so 900 gives "15 minutes" and 150 gives "2 minutes".
                val lockAfterText = when (settings.lockAfterSec) {
                    0 -> "Immediately"
                    60 -> "1 minute"
                    300 -> "5 minutes"
                    else -> "${settings.lockAfterSec / 60} minutes"
                }
                `$composer`.startReplaceGroup(-1171170744)
                // settings is a key as well as app because the sheet opens with
                // settings.lockAfterSec as its current choice. A handler kept from an older
                // settings object would preselect an old delay.
                val tmp20 = `$composer`.changed(app) or `$composer`.changed(settings)
                val tmp22 = app
                val tmp23 = settings
                val tmp24 = `$composer`.rememberedValue()
                var tmp25: Any? = tmp24
                if (tmp20 || tmp24 === Composer.Companion.Empty) {
                    // Each option key is a number of seconds written as a decimal string. The
                    // chosen key is turned back into an Int with toInt before it replaces
                    // lockAfterSec.
                    val value3 = {
                                tmp22.showSheet(Sheet.Pick("Lock after", listOf(Pair("0", "Immediately"), Pair("60","1 minute"), Pair("300","5 minutes"), Pair("900","15 minutes")), tmp23.lockAfterSec.toString()) { v: String ->
                                            tmp22.set { it.copy(lockAfterSec = v.toInt()) }
                                        })
                            }
                    tmp25 = value3
                    `$composer`.updateRememberedValue(tmp25)
                }
                val onLockAfter = tmp25 as Function0<Unit>
                `$composer`.endReplaceGroup()
                R(label = lockAfterLabel, value = lockAfterText, onClick = onLockAfter)
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
