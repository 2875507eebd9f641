package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.Screen
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.ui.components.R
import app.lorlaro.mail.ui.theme.SndColors

// Accounts list section: one row per account that navigates to its account
// screen, plus the "Add account" nav row.
private class AccountsList(private val repo: MailRepo, private val colors: SndColors) {
    @Composable
    fun ColumnScope.Content() {
        // Any non-null syncError adds "Sync problem" on a second subtitle line, under the email.
        repo.accounts.forEach { a ->
            R(
                a.short, a.email + if (a.syncError != null) "\nSync problem" else "",
                icon = "circle", iconTint = a.color, navTo = Screen.Account(a.id),
                detail = a.typeLabel, chevron = true,
            )
        }
        // Drawn after the loop, so "Add account" always comes last and still appears when there
        // are no accounts.
        R(
            "Add account", icon = "add", iconTint = colors.accent, navTo = Screen.AddAccount,
            headTint = colors.accent, headWeight = 600,
        )
    }
}
