/*
 * Lays out three swipe settings in a column with one SwipeScreenSlot per gesture. Each slot reads
 * its SwipeAction from MailSettings and saves a new choice through app.set.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.data.SwipeAction
import app.lorlaro.mail.ui.theme.SndColors

@Composable
private fun ColumnScope.SwipeSlotsColumn(
    settings: MailSettings,
    app: AppState,
    colors: SndColors,
    pickState: MutableState<String?>
) {
    // All three slots receive the same colors and pickState; only the key string, the two labels
    // and the settings field differ between calls.
    SwipeScreenSlot(colors, pickState, "r", "Swipe right", "Short swipe", settings.swipeR) { v: SwipeAction -> app.set { it.copy(swipeR = v) } }
    SwipeScreenSlot(colors, pickState, "l", "Swipe left", "Short swipe", settings.swipeL) { v: SwipeAction -> app.set { it.copy(swipeL = v) } }
    SwipeScreenSlot(colors, pickState, "ll", "Long swipe left", "Past halfway", settings.swipeLLong) { v: SwipeAction -> app.set { it.copy(swipeLLong = v) } }
}
