/*
 * Shows three swipe slots: short right, short left and long left. Each slot is given the current
 * SwipeAction from settings and a setter that copies the state with the chosen value. All slots
 * share colors and pickState, and each gets its own key: "r", "l" or "ll".
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.data.SwipeAction
import app.lorlaro.mail.ui.theme.SndColors

/** Short-swipe and long-swipe actions. */
internal class SwipeScreenSwipeContent(
    private val settings: MailSettings,
    private val app: AppState,
    private val colors: SndColors,
    private val pickState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) = with(scope) {
        // Each setter is remembered on app only, so it stays the same while settings change. It
        // copies the state s handed in by app.set, not the settings captured here.
        SwipeScreenSlot(
            colors, pickState, "r", "Swipe right", "Short swipe",
            settings.swipeR, remember(app) { { v: SwipeAction -> app.set { s -> s.copy(swipeR = v) }; Unit } },
        )
        SwipeScreenSlot(
            colors, pickState, "l", "Swipe left", "Short swipe",
            settings.swipeL, remember(app) { { v: SwipeAction -> app.set { s -> s.copy(swipeL = v) }; Unit } },
        )
        SwipeScreenSlot(
            colors, pickState, "ll", "Long swipe left", "Past halfway",
            settings.swipeLLong, remember(app) { { v: SwipeAction -> app.set { s -> s.copy(swipeLLong = v) }; Unit } },
        )
    }
}
