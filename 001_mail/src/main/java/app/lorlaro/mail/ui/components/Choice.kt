/*
 * Lays out one clickable row per option, with its label and optional hint stacked on the left and
 * a check on the right for the option equal to selected. The rows keep no state. Picking a row
 * only calls onPick, and the check moves only when the caller passes a new selected value.
 */
package app.lorlaro.mail.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.lorlaro.mail.ui.theme.Snd
import app.lorlaro.mail.ui.theme.ts

/**
 * A single-choice list: one row per option (value, label, optional hint), a check mark on the
 * option equal to [selected]. Tapping a row passes its value to [onPick].
 */
@Composable
fun <T> Choice(options: List<Triple<T, String, String?>>, selected: T, onPick: (T) -> Unit) {
    val c = Snd.c
    Column(Modifier.fillMaxWidth()) {
        for ((v, label, hint) in options) {
            Row(
                Modifier.fillMaxWidth().heightIn(min = 44.dp).clickable { onPick(v) }
                    .padding(horizontal = 16.dp, vertical = rowPad(Snd.density)),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Column(Modifier.weight(1f)) {
                    Text(label, style = ts(15.5f, 400, c.tx))
                    if (hint != null) Text(hint, style = ts(13f, 400, c.tx2))
                }
                // Compared with ==, so every option whose value equals selected gets a check, and
                // a selected value matching no option checks none.
                if (v == selected) Icon("check", null, 20f, c.accent)
            }
        }
    }
}
