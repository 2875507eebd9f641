package app.lorlaro.mail.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.lorlaro.mail.AppState
import app.lorlaro.mail.ComposeMode
import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.Attachment
import app.lorlaro.mail.data.Identity
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.data.Message
import app.lorlaro.mail.data.OutState
import app.lorlaro.mail.data.Outgoing
import app.lorlaro.mail.data.RichHtml
import com.mohamedrejeb.richeditor.model.RichTextState

/**
 * The mail the compose screen holds, as an outbox entry in [OutState.Draft]: the editor's text
 * (and its HTML unless [plain]), the reply headers of [orig] for a reply, and the sender [ident]
 * when it is not the account's own address.
 */
internal fun composedOutgoing(
    draft: Outgoing?, id: String, to: List<String>, cc: List<String>, bcc: List<String>, atts: List<Attachment>,
    subject: String, rich: RichTextState, mode: ComposeMode, orig: Message?, ident: Identity?, accountId: String,
    plain: Boolean, quoted: String, sigId: String?, high: Boolean, receipt: Boolean, a: Account?,
): Outgoing {
    val (text, html) = RichHtml.save(rich)
    val reply = orig != null && mode != ComposeMode.Forward
    return Outgoing(
        id = id, accountId = accountId, to = to.toList(), cc = cc.toList(), bcc = bcc.toList(),
        subject = subject, body = text, bodyHtml = html.takeUnless { plain },
        quoted = quoted.ifBlank { null }, signatureId = sigId, attachments = atts.toList(),
        inReplyTo = if (reply) orig?.messageId else draft?.inReplyTo,
        references = if (reply) listOfNotNull(orig?.references, orig?.messageId).joinToString(" ").ifBlank { null } else draft?.references,
        replyToId = orig?.id ?: draft?.replyToId,
        highPriority = high, receipt = receipt, plain = plain,
        fromEmail = ident?.email?.takeIf { a == null || !it.equals(a.email, ignoreCase = true) },
        fromName = ident?.name,
        state = OutState.Draft,
        draftMessageId = draft?.draftMessageId,
    )
}

/**
 * Keeps what the compose screen holds as a draft in the Outbox; an untouched new message leaves
 * none. Returns whether a draft was kept.
 */
internal fun keepDraft(
    repo: MailRepo, draft: Outgoing?, id: String, to: List<String>, cc: List<String>, bcc: List<String>,
    atts: List<Attachment>, subject: String, body: String, rich: RichTextState, mode: ComposeMode, orig: Message?,
    ident: Identity?, accountId: String, plain: Boolean, quoted: String, sigId: String?, high: Boolean, receipt: Boolean,
    a: Account?,
): Boolean {
    // The stored entry carries what saving added, such as the server copy's Message-ID.
    val stored = repo.outgoing.firstOrNull { it.id == id } ?: draft
    if (stored == null && body.isBlank() && subject.isBlank() && to.isEmpty() && cc.isEmpty() && atts.isEmpty()) return false
    repo.saveDraft(composedOutgoing(stored, id, to, cc, bcc, atts, subject, rich, mode, orig, ident, accountId, plain, quoted, sigId, high, receipt, a))
    return true
}

/** Keeps the draft ([keepDraft]), closes the compose screen, or its window, and says so. */
internal fun closeCompose(
    app: AppState, repo: MailRepo, draft: Outgoing?, id: String,
    to: SnapshotStateList<String>, cc: SnapshotStateList<String>, bcc: SnapshotStateList<String>,
    atts: SnapshotStateList<Attachment>, subject: String, body: String, rich: RichTextState, mode: ComposeMode,
    orig: Message?, ident: Identity?, accountId: String, plain: Boolean, quoted: String, sigId: String?,
    high: Boolean, receipt: Boolean, a: Account?,
) {
    val kept = keepDraft(repo, draft, id, to, cc, bcc, atts, subject, body, rich, mode, orig, ident, accountId, plain, quoted, sigId, high, receipt, a)
    app.pop()
    if (kept) app.toast("Draft saved", delayMs = 220)
}

/** [closeCompose] over the compose screen's state holders. */
internal fun closeCompose(
    app: AppState, repo: MailRepo, draft: Outgoing?, id: String,
    to: SnapshotStateList<String>, cc: SnapshotStateList<String>, bcc: SnapshotStateList<String>,
    atts: SnapshotStateList<Attachment>, subject: MutableState<String>, body: State<String>, rich: RichTextState,
    mode: ComposeMode, orig: Message?, ident: Identity?, acctId: MutableState<String>, plain: MutableState<Boolean>,
    quoted: MutableState<String>, sigId: MutableState<String?>, high: MutableState<Boolean>,
    receipt: MutableState<Boolean>, account: Account?,
) = closeCompose(
    app, repo, draft, id, to, cc, bcc, atts, subject.value, body.value, rich, mode, orig, ident, acctId.value,
    plain.value, quoted.value, sigId.value, high.value, receipt.value, account,
)
