/*
 * Runs the onboarding shown before any account exists. A fixed list of slides, each with a title,
 * body and row of icons, is stepped through by an index held in remembered state. The index picks
 * the slide shown and the highlighted dot. Tapping a dot jumps to that slide, and the main button
 * advances until the last slide, where it opens account setup instead. Skip also opens account
 * setup; on the last slide it gives way to restoring from a backup.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.lorlaro.mail.AppInfo
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.ui.components.Icon
import app.lorlaro.mail.ui.components.SndMark
import app.lorlaro.mail.ui.components.TextBtn
import app.lorlaro.mail.ui.components.tap
import app.lorlaro.mail.ui.theme.Snd
import app.lorlaro.mail.ui.theme.Type
import app.lorlaro.mail.ui.theme.ts

/**
 * The list order is the order shown. The dot row and the last-slide check both follow the list's
 * size, so adding a slide needs no other change.
 */
private val slides = listOf(
    Slide("Welcome to Lorlaro", "Your mail accounts side by side, in one inbox or one at a time.", listOf("inbox", "mail", "forum")),
    Slide("What matters first", "VIPs, smart mailboxes and snooze keep the mail you care about on top.", listOf("star", "bolt", "schedule")),
    Slide("Write with ease", "Undo send, send later, templates and quick replies.", listOf("edit", "undo", "send")),
)

/** First start (no account yet): a few slides, then adding an account. */
@Composable
fun WelcomeScreen(app: AppState) {
    // Plain remember, not saveable, so the index goes back to the first slide if this screen
    // leaves composition.
    var i by remember { mutableIntStateOf(0) }
    val c = Snd.c
    val s = slides[i]
    // last switches the main button's label and action, and swaps Skip for the backup row.
    val last = i == slides.lastIndex
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SndMark(72.dp)
        Spacer(Modifier.height(32.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            s.icons.forEach { name ->
                Box(Modifier.size(56.dp).clip(RoundedCornerShape(16.dp)).background(c.accentSoft), Alignment.Center) {
                    Icon(name, size = 28f, tint = c.accent)
                }
            }
        }
        Spacer(Modifier.height(28.dp))
        Text(s.title, style = Type.largeTitle(), textAlign = TextAlign.Center)
        Spacer(Modifier.height(12.dp))
        Text(s.body, Modifier.widthIn(max = 420.dp), style = Type.body().copy(color = c.tx2), textAlign = TextAlign.Center)
        Spacer(Modifier.height(24.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // There is one dot per slide, with the current one in the accent colour; tapping a dot
            // sets i directly to that slide.
            slides.indices.forEach { k ->
                Box(Modifier.size(8.dp).clip(CircleShape).background(if (k == i) c.accent else c.sep).tap { i = k })
            }
        }
        Spacer(Modifier.height(32.dp))
        Box(
            Modifier.widthIn(min = 240.dp).clip(RoundedCornerShape(12.dp)).background(c.accent)
                .tap { if (last) app.push(Screen.AddAccount) else i++ }.padding(horizontal = 24.dp, vertical = 14.dp),
            Alignment.Center,
        ) { Text(if (last) "Add an account" else "Next", style = ts(15.5f, 600, c.onAccent)) }
        Spacer(Modifier.height(8.dp))
        // Skip goes to the same screen as finishing the slides.
        if (!last) TextBtn("Skip", onClick = { app.push(Screen.AddAccount) }, color = c.tx2)
        else TextBtn("Restore from a backup", onClick = { app.push(Screen.Backup) }, color = c.tx2)
        Spacer(Modifier.height(16.dp))
        Text("Version ${AppInfo.versionName}", style = Type.footnote())
    }
}
