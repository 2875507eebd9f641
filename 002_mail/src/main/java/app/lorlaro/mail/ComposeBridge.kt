package app.lorlaro.mail

import app.lorlaro.mail.data.Attachment

// imperative handle the compose module needs from the shared layer.
interface ComposeBridge {
    var accountId: String
    var fromEmail: String

    // ── send-later ──
    var scheduledAt: Long?

    // ── read receipt + high priority ──
    var receipt: Boolean
    var highPriority: Boolean

    // ── plain-text ──
    var plain: Boolean

    fun addAttachment(a: Attachment)

    // replaces the composed body; [html] is optional
    fun setBody(text: String, html: String? = null)

    /**
     * Null is accepted here.
     */
    fun setSignature(id: String?)

    fun saveAsTemplate()

    fun discard()

    /**
     * Unlike discard, this keeps the draft.
     */
    fun saveAndClose()
}
