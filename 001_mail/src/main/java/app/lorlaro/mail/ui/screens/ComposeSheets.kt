package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Sheet
import app.lorlaro.mail.data.Contact
import app.lorlaro.mail.data.OutState
import app.lorlaro.mail.data.Recipients
import app.lorlaro.mail.ui.Fmt
import app.lorlaro.mail.ui.components.ListRow
import app.lorlaro.mail.ui.components.R
import app.lorlaro.mail.ui.theme.Snd
import app.lorlaro.mail.ui.theme.ts
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A recipient field: the chips of [state]'s list, each removed by a tap, then the input; the
 * suggestions from [contacts] follow the typed text (↑, ↓, Enter and Esc through
 * [RecipientKeyHandler]); a comma, Enter or leaving the field turns the text into chips.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun RecipientField(label: String, state: RecipientState, contacts: List<Contact>, trailing: (@Composable RowScope.() -> Unit)? = null) {
    val c = Snd.c
    val hi = remember(state) { mutableIntStateOf(0) }
    val sugg = if (state.q.isBlank()) emptyList()
    else Recipients.rank(contacts, state.q, state.list.map { Recipients.addressOf(it).lowercase() }.toSet())
    HeadRow(label) {
        FlowRow(Modifier.weight(1f), verticalArrangement = androidx.compose.foundation.layout.Arrangement.Center) {
            for (r in state.list.toList()) Text(
                shortName(r), style = ts(14f, 500, c.tx),
                modifier = Modifier.padding(end = 6.dp, top = 3.dp, bottom = 3.dp).clip(RoundedCornerShape(12.dp))
                    .background(c.surface2).clickable { state.list.remove(r) }.padding(horizontal = 10.dp, vertical = 4.dp),
            )
            BasicTextField(
                state.q,
                { v -> state.q = v; hi.intValue = 0; if (v.endsWith(",") || v.endsWith(";")) state.commit() },
                Modifier.widthIn(min = 160.dp).weight(1f).padding(vertical = 6.dp).testTag(label)
                    .onPreviewKeyEvent(RecipientKeyHandler(sugg, state, hi, state))
                    .onFocusChanged { if (!it.isFocused && state.q.isNotBlank()) state.commit() },
                singleLine = true, textStyle = ts(15f, 400, c.tx), cursorBrush = SolidColor(c.accent),
            )
        }
        trailing?.invoke(this)
    }
    if (sugg.isNotEmpty()) Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(c.surface)) {
        sugg.forEachIndexed { i, contact ->
            Row(
                Modifier.fillMaxWidth().background(if (i == hi.intValue) c.accentSoft else c.surface)
                    .clickable { state.take(contact) }.padding(horizontal = 14.dp, vertical = 8.dp).testTag("suggestion"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(contact.name.ifBlank { contact.email }, style = ts(14.5f, 500, c.tx), modifier = Modifier.weight(1f))
                Text(contact.email, style = ts(13f, 400, c.tx2))
            }
        }
    }
}

/** The sheets the Compose screen opens: send later, attach, templates, options, from and signature. */
@Composable
fun ComposeSheet(app: AppState, sheet: Sheet) {
    val b = app.compose
    when (sheet) {
        Sheet.SendLater -> {
            SheetTitle("Send later")
            val now = System.currentTimeMillis()
            val at = { t: Long -> app.closeSheet(); app.compose?.scheduledAt = t }
            for ((label, t) in listOf(
                "Later today" to now + 3 * 3_600_000L,
                "Tomorrow morning" to Fmt.at(8, 1, now),
                "Monday morning" to Fmt.next(Calendar.MONDAY, 8, now),
            )) ListRow(label, Fmt.when_(t), "schedule_send") { at(t) }
            ListRow("Pick a date and time", icon = "calendar_month") { app.pickDateTime { at(it) } }
        }
        Sheet.Attach -> {
            SheetTitle("Attach")
            ListRow("Files", icon = "attach_file") {
                app.closeSheet()
                app.pickFiles { uris ->
                    app.launch { withContext(Dispatchers.IO, urisToAttachments(uris, app)).forEach { app.compose?.addAttachment(it) } }
                }
            }
            ListRow("Photos", icon = "photo") {
                app.closeSheet()
                app.pickImages { uris -> pickedAttachments(uris, app).forEach { app.compose?.addAttachment(it) } }
            }
        }
        Sheet.TemplatesPicker -> {
            SheetTitle("Templates")
            for (t in app.repo.templates.toList()) ListRow(t.name, t.body.lineSequence().first(), "description") {
                app.closeSheet(); b?.setBody(t.body, t.html)
            }
            ListRow("Save as template", icon = "save") { app.closeSheet(); b?.saveAsTemplate() }
        }
        Sheet.ComposeOptions -> {
            SheetTitle("Options")
            if (b != null) {
                val receipt = remember { mutableStateOf(b.receipt) }
                val high = remember { mutableStateOf(b.highPriority) }
                val plain = remember { mutableStateOf(b.plain) }
                R("Request a read receipt", icon = "mark_email_read", checked = receipt.value, onCheck = { receipt.value = it; b.receipt = it })
                R("High priority", icon = "priority_high", checked = high.value, onCheck = { high.value = it; b.highPriority = it })
                R("Plain text", "Send without formatting", icon = "text_fields", checked = plain.value, onCheck = { plain.value = it; b.plain = it })
            }
        }
        Sheet.FromPicker -> {
            SheetTitle("Send from")
            for (a in app.repo.accounts.toList()) for (idn in a.identities) ListRow(
                idn.email, idn.name.ifBlank { a.name }, if (b?.fromEmail.equals(idn.email, true)) "check" else "person",
            ) {
                app.closeSheet()
                b?.accountId = a.id
                b?.fromEmail = idn.email
                // An alias is asked of the account's outgoing server, which may refuse it.
                if (!idn.email.equals(a.email, true)) app.launch { app.repo.checkSender(a.id, idn.email).onFailure { app.err(it.message ?: "This address can't send.") } }
            }
        }
        Sheet.SignaturePicker -> {
            SheetTitle("Signature")
            ListRow("No signature", icon = "block") { app.closeSheet(); b?.setSignature(null) }
            for (sig in app.repo.signatures.toList()) ListRow(sig.label, icon = "edit") { app.closeSheet(); b?.setSignature(sig.id) }
        }
        else -> {}
    }
}

/** The Outbox: drafts, then queued, sending and failed mail. */
@Composable
fun OutboxScreen(app: AppState) {
    val repo = app.repo
    val scope = rememberCoroutineScope()
    val all = repo.outgoing.toList()
    val drafts = all.filter { it.state == OutState.Draft }
    val waiting = all.filter { it.state != OutState.Draft }
    Page(app, "Outbox") {
        if (all.isEmpty()) Text("Nothing is waiting to go out.", style = ts(15f, 400, Snd.c.tx2), modifier = Modifier.padding(16.dp))
        if (drafts.isNotEmpty()) Group("Drafts") { with(OutboxDraftRows(drafts)) { Content() } }
        if (waiting.isNotEmpty()) Group("Waiting to send") { with(OutboxRowsContent(waiting, Snd.c, app, repo, scope)) { Content() } }
    }
}
