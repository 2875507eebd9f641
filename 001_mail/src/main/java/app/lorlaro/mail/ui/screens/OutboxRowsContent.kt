/*
 * Renders each outgoing message as a list row whose subtitle, icon and tint follow its send state.
 * Tapping a row opens a pick sheet offering send now, edit or delete, and each choice acts through
 * the repository and app state. Resending saves the record as queued and then launches
 * sendOutgoing on the given scope. Editing reverts the record to a draft, cancels the platform
 * send and then pushes the compose screen.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.Sheet
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.data.OutState
import app.lorlaro.mail.data.Outgoing
import app.lorlaro.mail.ui.Fmt
import app.lorlaro.mail.ui.components.ListRow
import app.lorlaro.mail.ui.theme.SndColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OutboxRowsContent(
    private val list: List<Outgoing>,
    private val colors: SndColors,
    private val app: AppState,
    private val repo: MailRepo,
    private val scope: CoroutineScope,
) {
    @Composable
    fun ColumnScope.Content() {
        for (o in list) {
            // Failed rows show the stored error, or a fallback when it is null, with the danger
            // tint and error icon. Sending rows say "Sending now", and every other state lists the
            // recipients and the scheduled time.
            ListRow(o.subject.ifBlank { "(no subject)" }, if (o.state == OutState.Failed) "Failed: ${o.error ?: "unknown error"}" else if (o.state == OutState.Sending) "Sending now" else "To ${o.to.joinToString(transform = { shortName(it) })} · ${Fmt.when_(o.sendAt)}", if (o.state == OutState.Failed) "error" else "schedule_send", if (o.state == OutState.Failed) colors.danger else null, leadImage = true, onClick = remember(app, o, repo, scope) {
                {
                    fun handleOutboxAction(k: String) {
                        when (k) {
                            "send" -> {
                                // Before sendOutgoing is launched, the row is saved as queued with
                                // the current time as its send time and its error cleared.
                                // sendOutgoing itself receives the o captured by this row, not
                                // this updated copy.
                                repo.saveDraft(o.copy(state = OutState.Queued, sendAt = System.currentTimeMillis(), error = null))
                                scope.launch { sendOutgoing(repo, o, app) }
                            }
                            "edit" -> {
                                // Besides resetting sendAt to zero, the draft state is saved
                                // before the platform send for this id is cancelled and the editor
                                // is opened.
                                repo.saveDraft(o.copy(state = OutState.Draft, sendAt = 0))
                                repo.platform.cancelSend(o.id)
                                app.push(Screen.Compose(draftId = o.id))
                            }
                            "delete" -> repo.deleteOutgoing(o.id)
                        }
                    }
                    app.showSheet(
                        Sheet.Pick(o.subject.ifBlank { "(no subject)" }, listOf("send" to "Send now", "edit" to "Edit (cancels the send)", "delete" to "Delete"), null,
                            onPick = { k -> handleOutboxAction(k) })
                    )
                }
            })
        }
    }
}
