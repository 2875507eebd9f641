/*
 * Checks the R settings row inside LorlaroTheme. Clicking a row's text toggles its switch, the
 * switch node also toggles on its own, and a row with onClick reports each click. A second test
 * measures the same row under Compact and Spacious density and expects the spacious one to be
 * taller.
 */
package app.lorlaro.mail.ui.components

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.platform.testTag
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import app.lorlaro.mail.ui.theme.Density
import app.lorlaro.mail.ui.theme.LorlaroTheme
import app.lorlaro.mail.ui.theme.ThemeMode
import app.lorlaro.mail.ui.theme.UiFont
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class RowTest {
    @Test
    fun rowClickAndSwitchReachTheirCallbacks() = runComposeUiTest {
        var on by mutableStateOf(false)
        var clicks = 0
        setContent {
            LorlaroTheme(ThemeMode.Light, UiFont.Figtree) {
                androidx.compose.foundation.layout.Column {
                    R("Push", checked = on, onCheckedChange = { on = it })
                    R("Open", onClick = { clicks++ })
                }
            }
        }
        onNodeWithText("Push").performClick()
        assertTrue(on)
        // isToggleable finds the switch itself, which flips on from true back to false.
        onNode(isToggleable()).performClick()
        assertEquals(false, on)
        onNodeWithText("Open").performClick()
        assertEquals(1, clicks)
    }

    @Test
    fun densityChangesRowHeight() = runComposeUiTest {
        var density by mutableStateOf(Density.Compact)
        setContent {
            LorlaroTheme(ThemeMode.Light, UiFont.Figtree, density) {
                Box(Modifier.testTag("row")) { R("Title", sub = "Below") }
            }
        }
        val compact = onNodeWithTag("row").getBoundsInRoot().let { it.bottom - it.top }
        // Writing the state recomposes the theme, and the next finder waits for the UI to be idle,
        // so the new bounds are measured.
        density = Density.Spacious
        val spacious = onNodeWithTag("row").getBoundsInRoot().let { it.bottom - it.top }
        assertTrue(spacious > compact, "$spacious > $compact")
    }
}
