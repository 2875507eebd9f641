package app.lorlaro.mail

import app.lorlaro.mail.data.AttachmentInfo

// The bottom sheets the app can open.
/**
 * Registry of the app's overlay sheets. Each variant describes one
 * sheet and the data it needs.
 */
sealed interface Sheet {
    /** Snooze-until picker. */
    data class Snooze(val ids: List<String>) : Sheet
    /** Move-to-folder picker. */
    data class Move(val ids: List<String>) : Sheet
    /** Filter sheet. */
    data object Filter : Sheet
    /** Search-scope sheet. */
    data object SearchScope : Sheet
    /**
     * Generic text-input sheet.
     * onSave takes part in the generated equals and hashCode, and lambdas compare by identity, so
     * two TextInput sheets with the same text but freshly built callbacks are never equal.
     */
    data class TextInput(
        val title: String,
        val label: String,
        val initial: String,
        val multiline: Boolean = false,
        val placeholder: String = "",
        val keyboard: String = "text",
        val onSave: (String) -> Unit,
    ) : Sheet
    /**
     * Generic confirm sheet.
     * onConfirm makes equality identity-based here too.
     */
    data class Confirm(
        val title: String,
        val body: String,
        val action: String,
        val onConfirm: () -> Unit,
    ) : Sheet
    /**
     * New folder sheet for an account, optionally moving [moveIds] into it.
     * moveIds defaults to empty, so NewFolder can open with no messages to move.
     */
    data class NewFolder(
        val accountId: String,
        val moveIds: List<String> = emptyList(),
    ) : Sheet
    /** Source sheet for a message. */
    data class Source(val id: String) : Sheet
    /**
     * These sheets carry no data of their own, so each is a single shared instance and two
     * requests for the same one compare equal. Whatever they show must come from state outside the
     * sheet value.
     */
    data object SendLater : Sheet
    data object Attach : Sheet
    data object TemplatesPicker : Sheet
    data object MailSound : Sheet
    data object ComposeOptions : Sheet
    /**
     * Unlike NewFolder, this picker names no account, so which senders it offers is not fixed by
     * the sheet value.
     */
    data object FromPicker : Sheet
    /**
     * Holds no selection; the current signature is not passed in, unlike Pick's selected key.
     */
    data object SignaturePicker : Sheet
    /** Generic single-choice picker over (key, label) options. */
    data class Pick(
        val title: String,
        val options: List<Pair<String, String>>,
        val selected: String?,
        val onPick: (String) -> Unit,
    ) : Sheet
    /** Actions sheet for a single message. */
    data class MessageActions(val id: String) : Sheet
    data class AttachmentActions(val messageId: String, val info: AttachmentInfo) : Sheet
    data class SenderCleanup(val email: String, val name: String) : Sheet
    data class FolderMenu(val title: String, val box: String? = null,
                          val accountId: String? = null, val folder: String? = null) : Sheet
    data class RowActions(val id: String) : Sheet
}
