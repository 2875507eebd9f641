package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.Sheet
import app.lorlaro.mail.data.FolderRole
import app.lorlaro.mail.data.humanSize
import app.lorlaro.mail.ui.DeskOps
import app.lorlaro.mail.ui.DeskState
import app.lorlaro.mail.ui.LocalDeskState
import app.lorlaro.mail.ui.components.ListRow
import app.lorlaro.mail.ui.components.TextBtn
import app.lorlaro.mail.ui.theme.Snd
import app.lorlaro.mail.ui.theme.ts
import java.io.File

/** A message's sheets: its actions, source, an attachment's actions, sender clean-up and a new folder. */
@Composable
fun MessageSheet(app: AppState, sheet: Sheet) {
    when (sheet) {
        is Sheet.MessageActions -> MessageActionsSheet(app, sheet)
        is Sheet.Source -> SourceSheet(app, sheet)
        is Sheet.AttachmentActions -> AttachmentActionsSheet(app, sheet)
        is Sheet.SenderCleanup -> SenderCleanupSheet(app, sheet)
        is Sheet.NewFolder -> NewFolderSheet(app, sheet)
        else -> {}
    }
}

/**
 * What else can be done with one message: print, save or share it as .eml, view its source, report
 * spam (or not spam in Junk), follow up, the sender as VIP, a rule from it, clean up or block the sender.
 */
@Composable
private fun MessageActionsSheet(app: AppState, s: Sheet.MessageActions) {
    val repo = app.repo
    val m = repo.message(s.id) ?: return
    val one = listOf(s.id)
    val later = { block: suspend () -> Unit -> app.closeSheet(); app.launch { block() } }
    SheetTitle(m.subject.ifBlank { "(no subject)" }, senderName(m))
    ListRow("Print", icon = "print") { later { printMessage(repo, s.id, m, app) } }
    ListRow("Save as .eml", icon = "download") { later { saveEml(repo, m, app) } }
    ListRow("Share .eml", icon = "share") { later { shareEml(repo, m, app) } }
    ListRow("View source", icon = "code") { app.showSheet(Sheet.Source(s.id)) }
    if (repo.folder(m.accountId, FolderRole.Junk)?.path == m.folder) ListRow("Not spam", icon = "inbox") {
        app.closeSheet(); leave(app, one)
        app.toast("Moved to Inbox", undo = repo.notSpam(one, onError = app::err))
    } else ListRow("Report spam", icon = "report") {
        app.closeSheet(); leave(app, one)
        app.toast("Moved to Junk", undo = repo.reportSpam(one, onError = app::err))
    }
    val follow = m.followUp != null
    ListRow(if (follow) "Remove follow-up" else "Follow up", icon = "alarm") {
        app.closeSheet()
        repo.setFollowUp(one, if (follow) null else System.currentTimeMillis())
    }
    val vip = repo.isVip(m.email)
    ListRow(if (vip) "Remove sender from VIPs" else "Add sender to VIPs", icon = "star") {
        app.closeSheet()
        if (vip) repo.removeVip(m.email) else repo.addVip(m.email)
    }
    ListRow("Create rule from message", icon = "rule") { app.push(Screen.RuleEdit(fromMessage = s.id)) }
    ListRow("Clean up this sender", icon = "cleaning_services") {
        app.showSheet(Sheet.SenderCleanup(m.email, senderName(m)))
    }
    ListRow("Block sender", icon = "block", tint = Snd.c.danger) { later { blockSender(repo, m.email, app) } }
}

/** The message as the server holds it, headers and all, to read and select. */
@Composable
private fun SourceSheet(app: AppState, s: Sheet.Source) {
    val c = Snd.c
    var text by remember(s.id) { mutableStateOf<String?>(null) }
    var error by remember(s.id) { mutableStateOf<String?>(null) }
    LaunchedEffect(s.id) {
        val m = app.repo.message(s.id) ?: return@LaunchedEffect
        app.repo.rawSource(m).onSuccess { text = it }.onFailure { error = it.message ?: "Couldn't load the source." }
    }
    SheetTitle("Source")
    val t = text
    val pad = Modifier.padding(start = 20.dp, end = 20.dp, top = 12.dp)
    when {
        t != null -> SelectionContainer {
            Text(t, style = ts(12.5f, 400, c.tx).copy(fontFamily = FontFamily.Monospace), modifier = pad.testTag("source"))
        }
        error != null -> Text(error!!, style = ts(14f, 400, c.danger), modifier = pad)
        else -> Box(pad.fillMaxWidth(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(Modifier.size(22.dp), color = c.accent, strokeWidth = 2.dp)
        }
    }
}

/** One attachment of a message: open it, save it as a file or share it, once it is downloaded. */
@Composable
private fun AttachmentActionsSheet(app: AppState, s: Sheet.AttachmentActions) {
    val repo = app.repo
    val info = s.info
    SheetTitle(info.name, humanSize(info.size))
    val m = repo.message(s.messageId) ?: return
    val withFile = { use: (File) -> Unit ->
        app.closeSheet()
        app.launch {
            repo.attachment(m, info).onSuccess(use).onFailure { app.err(it.message ?: "Couldn't download ${info.name}") }
        }
    }
    ListRow("Open", icon = "open_in_new") { withFile { app.openFile(it, info.mime) } }
    ListRow("Save as", icon = "download") { withFile { app.saveFileAs(it, info.mime) } }
    ListRow("Share", icon = "share") { withFile { app.shareFile(it, info.mime) } }
}

/** A sender's mail in the Inbox: archive or delete all of it (with undo), or block the sender. */
@Composable
private fun SenderCleanupSheet(app: AppState, s: Sheet.SenderCleanup) {
    val ops = DeskOps(app, LocalDeskState.current ?: remember { DeskState() })
    val ids = app.repo.fromSenderInInbox(s.email).map { it.id }
    SheetTitle(s.name.ifBlank { s.email }, if (ids.size == 1) "1 message in Inbox" else "${ids.size} messages in Inbox")
    if (ids.isNotEmpty()) {
        ListRow("Archive all", icon = "archive") { app.closeSheet(); ops.remove(ids, false) }
        ListRow("Delete all", icon = "delete", tint = Snd.c.danger) { app.closeSheet(); ops.remove(ids, true) }
    }
    ListRow("Block sender", icon = "block", tint = Snd.c.danger) {
        app.closeSheet(); app.launch { blockSender(app.repo, s.email, app) }
    }
}

/** A name for a new folder of the account; Create makes it and moves [Sheet.NewFolder.moveIds] there. */
@Composable
private fun NewFolderSheet(app: AppState, s: Sheet.NewFolder) {
    val name = remember(s) { mutableStateOf("") }
    val busy = remember(s) { mutableStateOf(false) }
    SheetTitle(if (s.moveIds.isEmpty()) "New folder" else "Move to a new folder")
    Field(name.value, { name.value = it }, placeholder = "Folder name", modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 12.dp))
    Row(
        Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (busy.value) CircularProgressIndicator(Modifier.size(18.dp), color = Snd.c.accent, strokeWidth = 2.dp)
        TextBtn("Cancel", { app.closeSheet() }, Snd.c.tx2)
        TextBtn("Create", {
            if (!busy.value) { busy.value = true; app.launch { submitNewFolder(app, s, name, busy) } }
        })
    }
}
