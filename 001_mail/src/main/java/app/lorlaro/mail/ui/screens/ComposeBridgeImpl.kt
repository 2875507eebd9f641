/*
 * Lets the app read and drive an open compose screen through the ComposeBridge interface, backed
 * by the state holders and rich editor the screen owns. The properties read and write those
 * holders directly, so a change from outside shows up in the screen. setBody fills template fields
 * from the first recipient, the sender identity or account, and the subject, then inserts the
 * result into the editor. saveAsTemplate turns the editor content into a stored template,
 * saveAndClose passes all the state to closeCompose, and discard leaves the screen and deletes the
 * stored outgoing entry.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.TextRange

import app.lorlaro.mail.AppState
import app.lorlaro.mail.ComposeBridge
import app.lorlaro.mail.ComposeMode
import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.Attachment
import app.lorlaro.mail.data.Identity
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.data.Message
import app.lorlaro.mail.data.Outgoing
import app.lorlaro.mail.data.RichHtml
import app.lorlaro.mail.data.Template
import app.lorlaro.mail.data.TemplateFields

import com.mohamedrejeb.richeditor.model.RichTextState

import java.util.UUID

internal class ComposeBridgeImpl(
  val id: String,
  private val app: AppState,
  private val repo: MailRepo,
  private val draft: Outgoing?,
  private val mode: ComposeMode,
  private val orig: Message?,
  private val account: Account?,
  private val ident: Identity?,
  private val acctIdState: MutableState<String>,
  private val fromEmailState: MutableState<String>,
  private val subjectState: MutableState<String>,
  private val bodyState: State<String>,
  private val highState: MutableState<Boolean>,
  private val receiptState: MutableState<Boolean>,
  private val plainState: MutableState<Boolean>,
  private val sigIdState: MutableState<String?>,
  private val sigTouchedState: MutableState<Boolean>,
  private val schedState: MutableState<Long?>,
  private val atts: SnapshotStateList<Attachment>,
  private val to: SnapshotStateList<String>,
  private val cc: SnapshotStateList<String>,
  private val bcc: SnapshotStateList<String>,
  private val rich: RichTextState,
  private val quotedState: MutableState<String>,
) : ComposeBridge {
  override var accountId: String
    get() = acctIdState.value
    set(v) {
      acctIdState.value = v
    }

  override var fromEmail: String
    get() = fromEmailState.value
    set(v) {
      fromEmailState.value = v
    }

  override var scheduledAt: Long?
    get() = schedState.value
    set(v) {
      schedState.value = v
    }

  override var receipt: Boolean
    get() = receiptState.value
    set(v) {
      receiptState.value = v
    }

  override var highPriority: Boolean
    get() = highState.value
    set(v) {
      highState.value = v
    }

  override var plain: Boolean
    get() = plainState.value
    set(v) {
      plainState.value = v
    }

  override fun addAttachment(a: Attachment) {
    atts += a
  }

  /**
   * Inserts at the current selection. Filled HTML is tried first, and the filled plain text is
   * used when there is no HTML or RichHtml.insert returns false.
   */
  override fun setBody(text0: String, html0: String?) {
    // Recipient fields come from the first "to" address, if any.
    val (nameFromTo, bareAddr) =
      to.firstOrNull()?.let { mr -> MailRepo.splitAddr(mr) ?: ("" to "") } ?: ("" to "")
    val acct = repo.account(accountId)
    // Sender fields come from the picked identity, else the account.
    val sifName = (ident?.name ?: acct?.displayName)?.takeIf { it.isNotBlank() }
    val sifEmail = ident?.email ?: acct?.email
    val info =
      TemplateFields.Info(nameFromTo.ifBlank { null }, bareAddr.ifBlank { null }, sifName, sifEmail, subjectState.value)
    val filled = TemplateFields.fill(text0, info)
    val html = if (html0 != null) TemplateFields.fillHtml(html0, info) else null
    // Replace an empty body; otherwise start a new paragraph when the cursor sits at the end.
    if (bodyState.value.isBlank()) {
      rich.clear()
    } else if (rich.selection.collapsed && rich.selection.min >= rich.annotatedString.length) {
      rich.selection = TextRange(rich.annotatedString.length)
      rich.addTextAfterSelection("\n\n")
    }
    // The early return keeps the plain text from being added as well.
    if (!html.isNullOrBlank() && RichHtml.insert(rich, html)) return
    rich.addTextAfterSelection(filled)
  }

  override fun setSignature(id: String?) {
    sigIdState.value = id
    sigTouchedState.value = true
  }

  /**
   * A template needs a non-blank body. Its id is the first 8 characters of a random UUID. Its name
   * is the subject, or else the body's first line cut to 40 characters, so a blank subject with
   * the body "Hi team" gives the name "Hi team".
   */
  override fun saveAsTemplate() {
    if (bodyState.value.isBlank()) {
      app.err("Write something first.")
      return
    }
    val (plainOut, htmlOut) = RichHtml.save(rich)
    repo.templates.add(
      Template(
        UUID.randomUUID()
          .toString()
          .take(8),
        subjectState.value.ifBlank { bodyState.value.lineSequence().first().take(40) },
        plainOut,
        htmlOut,
      ),
    )
    // The add only changes the in-memory list; this call writes it to storage.
    repo.saveTemplates()
    app.toast("Saved as template")
  }

  override fun saveAndClose() =
    closeCompose(
      app,
      repo,
      draft,
      id,
      to,
      cc,
      bcc,
      atts,
      subjectState,
      bodyState,
      rich,
      mode,
      orig,
      ident,
      acctIdState,
      plainState,
      quotedState,
      sigIdState,
      highState,
      receiptState,
      account,
    )

  override fun discard() {
    // The screen closes before the delete, and the toast is shown after a 220 ms delay.
    app.pop()
    // The draft is kept while it is written, so a new message has a stored entry to remove as well.
    repo.deleteOutgoing(id)
    app.toast("Draft discarded", delayMs = 220)
  }
}
