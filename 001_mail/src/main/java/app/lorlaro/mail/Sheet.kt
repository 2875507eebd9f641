package app.lorlaro.mail

import app.lorlaro.mail.data.AttachmentInfo

// The bottom sheets the app can open.
sealed interface Sheet {
    data class Snooze(val ids: List<String>) : Sheet
    data class Move(val ids: List<String>) : Sheet
    data object Filter : Sheet
    data object SearchScope : Sheet
    /**
     * onSave takes part in the generated equals and hashCode, and lambdas compare by identity, so
     * two TextInput sheets with the same text but freshly built callbacks are never equal.
     */
    data class TextInput(
        val title: String, val label: String, val initial: String,
        val multiline: Boolean = false, val placeholder: String = "", val keyboard: String = "text",
        val onSave: (String) -> Unit,
    ) : Sheet
    /**
     * onConfirm makes equality identity-based here too.
     */
    data class Confirm(val title: String, val body: String, val action: String, val onConfirm: () -> Unit) : Sheet
    /**
     * moveIds defaults to empty, so NewFolder can open with no messages to move.
     */
    data class NewFolder(val accountId: String, val moveIds: List<String> = emptyList()) : Sheet
    data class Source(val id: String) : Sheet
    data object SendLater : Sheet
    data object Attach : Sheet
    data object TemplatesPicker : Sheet
    data object MailSound : Sheet
    data object ComposeOptions : Sheet
    data object FromPicker : Sheet
    data object SignaturePicker : Sheet
    data class Pick(val title: String, val options: List<Pair<String, String>>, val selected: String?, val onPick: (String) -> Unit) : Sheet
    data class MessageActions(val id: String) : Sheet
    data class AttachmentActions(val messageId: String, val info: AttachmentInfo) : Sheet
    data class SenderCleanup(val email: String, val name: String) : Sheet
    data class FolderMenu(val title: String, val box: String? = null,
                          val accountId: String? = null, val folder: String? = null) : Sheet
    data class RowActions(val id: String) : Sheet
}
