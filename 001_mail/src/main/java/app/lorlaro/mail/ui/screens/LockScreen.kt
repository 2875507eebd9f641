/*
 * Fills the area with a centred column holding the mark, the program name, a status line and an
 * Unlock button, all coloured from the current theme through Snd.c. Its only input is the button,
 * which calls app.unlock(). In the button's modifiers, tap comes after clip and background and
 * before padding, so the whole rounded area, padding included, takes the press. widthIn keeps the
 * button at least 240dp wide.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import app.lorlaro.mail.AppState
import app.lorlaro.mail.ui.components.SndMark
import app.lorlaro.mail.ui.components.tap
import app.lorlaro.mail.ui.theme.Snd
import app.lorlaro.mail.ui.theme.Type
import app.lorlaro.mail.ui.theme.ts

/** Shown in place of the window's content while [AppState.locked]: the name, a line, and Unlock. */
@Composable
fun LockScreen(app: AppState) {
    val c = Snd.c
    // The 32dp padding comes after the background, so the colour still fills the whole area while
    // the centred content stays off the edges.
    Column(
        Modifier.fillMaxSize().background(c.bg).padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SndMark(72.dp)
        Spacer(Modifier.height(24.dp))
        Text("Lorlaro", style = ts(28f, 700, c.tx, letterSpacing = (-0.02f).em))
        Spacer(Modifier.height(12.dp))
        Text("Lorlaro is locked.", style = Type.body().copy(color = c.tx2))
        Spacer(Modifier.height(32.dp))
        // The platform's check decides: the lock goes only when it clears AppState.locked.
        Box(
            Modifier.widthIn(min = 240.dp).clip(RoundedCornerShape(12.dp)).background(c.accent)
                .tap { app.unlock() }.padding(horizontal = 24.dp, vertical = 14.dp),
            Alignment.Center,
        ) { Text("Unlock", style = ts(15.5f, 600, c.onAccent)) }
    }
}
