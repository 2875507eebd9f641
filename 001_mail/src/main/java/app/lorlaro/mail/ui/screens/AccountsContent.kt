package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.Screen
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.ui.components.R as Row
import app.lorlaro.mail.ui.theme.SndColors

/**
 * The row list inside the account management card group: one row per connected mailbox, plus the
 * add button.
 *
 * Each row carries the account's own colour as its swatch.
 *
 * A mailbox with a sync error carries a "Sync problem" line under its address.
 */
class AccountsContent(
    private val repo: MailRepo,
    private val colors: SndColors,
) {
    @Composable
    fun ColumnScope.invoke() {
        // One row per connected mailbox.
        for (a in repo.accounts) {
            val failing = if (a.syncError != null) "\nSync problem" else ""
            // Tapping opens the screen for that account's id. The trailing text is the account's
            // type label.
            Row(
                a.short,
                a.email + failing,
                "circle",
                a.color,
                chevron = true,
                trailing = a.typeLabel,
                go = Screen.Account(a.id),
            )
        }
        // Add a mailbox.
        Row(
            "Add account",
            null,
            "add",
            colors.accent,
            titleColor = colors.accent,
            titleWeight = 600,
            go = Screen.AddAccount,
        )
    }
}
