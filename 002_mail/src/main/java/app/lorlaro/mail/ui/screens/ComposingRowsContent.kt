/*
 * Builds the composing settings rows: a default-account picker, a send-delay picker with a custom
 * entry, and a row linking to the signatures screen. Choices open through app.showSheet and are
 * stored by copying MailSettings through app.set.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.Sheet
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.ui.components.R

@Composable
internal fun ColumnScope.ComposingRowsContent(
    repo: MailRepo,
    app: AppState,
    S: MailSettings,
) {
    // The default-account row appears only when more than one account exists.
    if (repo.accounts.size > 1) {
        val def = repo.defaultAccount()
        R("Default account", value = def?.short ?: "None") {
            // The selected id is read again from repo at tap time rather than reusing def.
            app.showSheet(
                Sheet.Pick(
                    "Default account",
                    repo.accounts.map { it.id to it.email },
                    selected = repo.defaultAccount()?.id,
                ) { id -> app.set { it.copy(defaultAccount = id) } },
            )
        }
    }
    R(
        "Send delay",
        desc = "Time to cancel after you tap Send. Mail only leaves when the timer runs out.",
        value = sendDelayLabel(S.undoSend),
    ) {
        val preset = listOf(0, 5, 10, 15, 20, 30, 60, 120)
        // Options are keyed by seconds as a string, plus a "custom" key; a non-preset delay such
        // as 45 shows in the custom label and makes "custom" the selected key.
        val opts = preset.map { it.toString() to sendDelayLabel(it) } +
            listOf("custom" to if (S.undoSend in preset) "Custom..." else "Custom (${sendDelayLabel(S.undoSend)})")
        app.showSheet(Sheet.Pick(
            "Send delay", opts,
            selected = if (S.undoSend in preset) S.undoSend.toString() else "custom",
        ) { value ->
            if (value != "custom") {
                // Any key other than "custom" came from a preset's toString, so toInt parses it.
                app.set { it.copy(undoSend = value.toInt()) }
            } else {
                // Blank or non-numeric input, or a value outside 0..600, reports an error through
                // app.err and leaves undoSend unchanged.
                app.editText(
                    "Custom send delay", "Seconds (1 to 600)", S.undoSend.toString(),
                    inputType = "number", onConfirm = { v ->
                        val n = v.trim().toIntOrNull()
                        if (n == null || n !in 0..600) app.err("Enter a number of seconds from 0 to 600.")
                        else app.set { it.copy(undoSend = n) }
                    },
                )
            }
        })
    }
    R("Signatures", go = Screen.Signatures)
}
