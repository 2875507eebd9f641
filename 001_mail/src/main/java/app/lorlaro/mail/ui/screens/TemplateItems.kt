/*
 * Lists saved templates inside a column. A tap writes the chosen template into a state object
 * passed in by the caller, so the caller sees the selection.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.data.Template
import app.lorlaro.mail.ui.components.R

// One row per saved template; tapping a row opens it for editing.
@Composable
internal fun ColumnScope.Templates(repo: MailRepo, editingState: MutableState<Template?>) {
    // Assigning to this delegated property writes through to editingState.
    var editing by editingState
    // Subtitles turn newlines into spaces and are cut at 60 characters. An 80-character body shows
    // its first 60 plus "...", while a 60-character body shows in full.
    repo.templates.forEach { t ->
        R(
            t.name,
            t.body.replace("\n", " ").let { if (it.length > 60) it.take(60) + "..." else it },
            "article",
            chevron = true,
            onClick = { editing = t },
        )
    }
}
