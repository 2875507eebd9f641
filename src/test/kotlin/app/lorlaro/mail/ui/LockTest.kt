/*
 * Shows that a locked app hides the mail behind a lock page until Unlock is pressed. The app is
 * locked before content is set, so the Inbox never appears first. With the empty Platform, Unlock
 * clears app.locked straight away, and the Inbox returns on top with m1 listed.
 */
package app.lorlaro.mail.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import app.lorlaro.mail.Screen
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

@OptIn(ExperimentalTestApi::class)
class LockTest {
    @Test
    fun aLockedAppShowsTheLockPageUntilUnlockClearsIt() = runComposeUiTest {
        val app = deskApp()
        app.repo.messages += deskMsg("m1")
        app.locked = true
        setContent { LorlaroApp(app) }
        onNodeWithText("Lorlaro is locked.").assertExists()
        onNodeWithText("Subject m1").assertDoesNotExist()
        // The default unlock (no platform check) clears the lock, and the Inbox shows again.
        onNodeWithText("Unlock").performClick()
        waitForIdle()
        assertFalse(app.locked)
        onNodeWithText("Lorlaro is locked.").assertDoesNotExist()
        onNodeWithText("Subject m1").assertExists()
        assertEquals(Screen.Inbox(), app.top)
    }
}
