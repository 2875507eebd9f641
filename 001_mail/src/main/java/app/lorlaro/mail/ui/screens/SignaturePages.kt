/*
 * Lists and edits email signatures. SignaturesPage shows each saved signature as a row that opens
 * its editor, with the first line of its text as subtitle, followed by per-account rows and a
 * separator toggle drawn by helpers. SigEditPage keeps the draft in one state that a flow
 * collector updates as the rich editor changes. Save upserts the draft by id, persists the list
 * and pops the page. RichField draws the editor box, with a placeholder while it is empty.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.data.Compose
import app.lorlaro.mail.data.RichHtml
import app.lorlaro.mail.data.SigLayout
import app.lorlaro.mail.data.Signature
import app.lorlaro.mail.ui.components.R
import app.lorlaro.mail.ui.components.TextBtn
import app.lorlaro.mail.ui.theme.Snd
import app.lorlaro.mail.ui.theme.Type
import app.lorlaro.mail.ui.theme.ts
import com.mohamedrejeb.richeditor.model.RichTextState
import com.mohamedrejeb.richeditor.ui.BasicRichTextEditor

/** The saved signatures, the create row, each account's defaults and the "-- " separator. */
@Composable
internal fun SignaturesPage(app: AppState) {
    val repo = app.repo
    Page(app, "Signatures") {
        Group {
            for (sig in repo.signatures) R(
                sig.label, Compose.sigText(sig).lineSequence().firstOrNull(), "signature",
                chevron = true, go = Screen.SigEdit(sig.id),
            )
            SignaturesLambdas.createRow(this)
        }
        Group("Accounts") { with(SignatureRowsContent(repo)) { invoke() } }
        Group { with(SignatureDashToggleContent(app)) { invoke() } }
    }
}

/**
 * One signature's name and rich body; "new" makes a free-form one. Save keeps it (an empty name
 * becomes the body's first line), Delete asks first.
 */
@Composable
internal fun SigEditPage(app: AppState, id: String) {
    val repo = app.repo
    // Null for "new" or for an id no signature has; it decides the page title and whether the
    // Delete row shows.
    val old = remember(id) { repo.signatures.firstOrNull { it.id == id } }
    // A missing signature becomes an empty free-form draft with a fresh id; keying on id resets
    // the draft when the id changes.
    val s = remember(id) { mutableStateOf(old ?: Signature(newId(), "", SigLayout.Free)) }
    // The editor is filled once per id from the draft's html, with its plain text also passed in.
    val rich = remember(id) { RichTextState().also { RichHtml.load(it, s.value.html, s.value.text) } }
    // Each change to the editor's text goes to SignatureEditFlowCollector along with rich and s;
    // save reads only s.value, so the stored body is whatever that collector last wrote into s.
    LaunchedEffect(rich) { snapshotFlow { rich.annotatedString }.collect(SignatureEditFlowCollector(rich, s)) }
    val save = {
        val sig = s.value
        repo.signatures.upsert(sig.copy(label = sig.label.ifBlank { sig.text.lineSequence().first().take(40) })) { it.id }
        repo.saveSignatures()
        app.pop()
    }
    Page(app, if (old == null) "New signature" else "Signature", actions = { TextBtn("Save", save) }) {
        Field(s.value.label, { s.value = s.value.copy(label = it) }, "Name", "Work")
        RichField(rich, "Signature", "Your name\nWhat you do")
        // Deleting removes every entry with this id and then persists the list.
        if (old != null) DeleteRow(app, "signature", old.label) { repo.signatures.removeAll { it.id == id }; repo.saveSignatures() }
    }
}

/** A labelled rich-text box for a signature's or template's body, styled as [Field]. */
@Composable
internal fun RichField(state: RichTextState, label: String, placeholder: String) {
    val c = Snd.c
    Column(Modifier.fillMaxWidth()) {
        Text(label, style = Type.groupTitle(), modifier = Modifier.padding(bottom = 4.dp))
        Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(c.surface2).padding(12.dp)) {
            // The placeholder is drawn before the editor in the same Box, so the editor lies on
            // top, and it shows only while the text is empty.
            if (state.annotatedString.text.isEmpty()) Text(placeholder, style = ts(15f, 400, c.tx3))
            BasicRichTextEditor(
                state, modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp).testTag(label),
                textStyle = ts(15f, 400, c.tx), cursorBrush = SolidColor(c.accent),
            )
        }
    }
}
