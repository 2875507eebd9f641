/*
 * Connects app-level code to the compose screen through ComposeBridge. Its properties map onto the
 * screen's MutableState holders. setBody and saveAsTemplate work through the rich text editor.
 * saveAndClose hands the current field values to closeCompose. discard pops the screen and deletes
 * any stored draft.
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

import com.mohamedrejeb.richeditor.model.RichTextState

import java.util.UUID

// Reads and writes go straight to the compose screen's state holders.
internal class ComposeScreenBridge(
    private val acctId: MutableState<String>,
    private val from: MutableState<String>,
    private val sched: MutableState<Long?>,
    private val receiptState: MutableState<Boolean>,
    private val high: MutableState<Boolean>,
    private val plainState: MutableState<Boolean>,
    private val atts: SnapshotStateList<Attachment>,
    private val rich: RichTextState,
    private val bodyText: State<String>,
    private val sigId: MutableState<String?>,
    private val sigTouched: MutableState<Boolean>,
    private val app: AppState,
    private val repo: MailRepo,
    private val subject: MutableState<String>,
    private val draft: Outgoing?,
    private val id: String,
    private val to: SnapshotStateList<String>,
    private val cc: SnapshotStateList<String>,
    private val bcc: SnapshotStateList<String>,
    private val mode: ComposeMode,
    private val orig: Message?,
    private val ident: Identity,
    private val quoted: MutableState<String>,
    private val a: Account,
    ) : ComposeBridge {
        /**
         * Each property reads and writes a snapshot state, so assignments made from outside the
         * screen trigger recomposition.
         */
        override var accountId: String
            get() = acctId.value
            set(v) { acctId.value = v }

        override var fromEmail: String
            get() = from.value
            set(v) { from.value = v }

        override var scheduledAt: Long?
            get() = sched.value
            set(v) { sched.value = v }

        override var receipt: Boolean
            get() = receiptState.value
            set(v) { receiptState.value = v }

        override var highPriority: Boolean
            get() = high.value
            set(v) { high.value = v }

        override var plain: Boolean
            get() = plainState.value
            set(v) { plainState.value = v }

        override fun addAttachment(a: Attachment) {
            atts.add(a)
        }

        override fun setBody(text: String, html: String?) {
            // A blank body is cleared so the new content replaces it instead of being appended.
            if (bodyText.value.isBlank()) {
                rich.clear()
            } else if (rich.selection.collapsed && rich.selection.min >= rich.annotatedString.length) {
                rich.selection = TextRange(rich.annotatedString.length)
                rich.addTextAfterSelection("\n\n")
            }
            // HTML is tried first; plain text is used when html is null or blank, or when
            // RichHtml.insert returns false.
            if (html.isNullOrBlank() || !RichHtml.insert(rich, html)) rich.addTextAfterSelection(text)
        }

        override fun setSignature(id: String?) {
            sigId.value = id
            // Marks the signature as explicitly chosen, not just defaulted.
            sigTouched.value = true
        }

        override fun saveAsTemplate() {
            // A blank body shows an error and saves nothing.
            if (bodyText.value.isBlank()) return app.err("Write something first.")
            val (t, h) = RichHtml.save(rich)
            // The name is the subject, or the body's first line cut to 40 characters, e.g. a blank
            // subject and body "Hi team\n..." give "Hi team".
            repo.templates.add(Template(UUID.randomUUID().toString().take(8), subject.value.ifBlank { bodyText.value.lineSequence().first().take(40) }, t, h))
            repo.saveTemplates()
            app.toast("Saved as template")
        }

        /**
         * accountId, plain, highPriority and receipt come from this bridge's own getters, so they
         * reflect the latest state values.
         */
        override fun saveAndClose() = closeCompose(app, repo, draft, id, to, cc, bcc, atts, subject.value, bodyText.value, rich, mode, orig, ident, accountId, plain, quoted.value, sigId.value, highPriority, receipt, a)

        override fun discard() {
            app.pop()
            // Only a draft that was already stored is deleted by id.
            if (draft != null) repo.deleteOutgoing(id)
            app.toast("Draft discarded", dur = 220L)
        }
    }
