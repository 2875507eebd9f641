/*
 * Builds the Composing settings from the repo's accounts and the current MailSettings, and sends
 * every change through app.set with a copied settings value. The send delay offers eight preset
 * second values plus a custom entry. Picking custom chains into app.editText, whose onSave parses
 * and range-checks the text before it writes undoSend or calls app.err.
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

// Rows of the Composing screen: default account, send delay and signatures.
@Composable
internal fun ColumnScope.ComposingSettingsContent(repo: MailRepo, app: AppState, settings: MailSettings) {
    // The default account only matters when there is more than one account.
    if (repo.accounts.size > 1) {
        // Options pair each account id with its email, so onPick stores an id in defaultAccount.
        // The label falls back to None when defaultAccount() returns null.
        R(
            "Default account",
            value = repo.defaultAccount()?.short ?: "None",
            onClick = {
                val opts = repo.accounts.map { it.id to it.email }
                app.showSheet(
                    Sheet.Pick(
                        title = "Default account",
                        options = opts,
                        selected = repo.defaultAccount()?.id,
                        onPick = { v -> app.set { s -> s.copy(defaultAccount = v) } },
                    ),
                )
            },
        )
    }
    // When undoSend is not a preset, for example 45, the custom option's label shows that delay
    // and selected becomes custom. A preset value such as 10 selects the key 10 instead.
    R(
        "Send delay",
        "Time to cancel after you tap Send. Mail only leaves when the timer runs out.",
        value = sendDelayLabel(settings.undoSend),
        onClick = {
            val opts = (listOf(0, 5, 10, 15, 20, 30, 60, 120).map { n -> n.toString() to sendDelayLabel(n) } + ("custom" to if (settings.undoSend in listOf(0, 5, 10, 15, 20, 30, 60, 120)) {
                    "Custom..."
                } else {
                    "Custom (" + sendDelayLabel(settings.undoSend) + ")"
                }))
            app.showSheet(
                Sheet.Pick(
                    title = "Send delay",
                    options = opts,
                    selected = if (settings.undoSend in listOf(0, 5, 10, 15, 20, 30, 60, 120)) settings.undoSend.toString() else "custom",
                    onPick = {
                        if (it != "custom") {
                            // Every key other than custom comes from a preset number, so toInt
                            // receives only digits here.
                            app.set { s -> s.copy(undoSend = it.toInt()) }
                        } else {
                            app.editText(
                                title = "Custom send delay",
                                hint = "Seconds (1 to 600)",
                                initial = settings.undoSend.toString(),
                                kind = "number",
                                onSave = { t ->
                                    val n = t.trim().toIntOrNull()
                                    if (n != null && n in 0..600) {
                                        // The text is trimmed first, so " 45 " saves 45. Blank or
                                        // non-numeric text gives null and takes the error branch.
                                        app.set { s -> s.copy(undoSend = n) }
                                    } else {
                                        app.err("Enter a number of seconds from 0 to 600.")
                                    }
                                },
                            )
                        }
                    },
                ),
            )
        },
    )
    R("Signatures", screen = Screen.Signatures)
}
