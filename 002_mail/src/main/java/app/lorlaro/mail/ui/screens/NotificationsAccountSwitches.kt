/*
 * Shows one R per account in repo.accounts, in list order, with a switch set from the account's
 * notify flag. Flipping the switch saves a copy of that account with the new notify value through
 * repo.updateAccount.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.ui.components.R

internal class NotificationsAccountSwitches(
    private val repo: MailRepo,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // When there are no accounts, nothing is shown.
        repo.accounts.forEach { a ->
            R(
                a.short, a.email, "circle", a.color, sw = true,
                on = a.notify,
                onSwitch = { v -> repo.updateAccount(a.copy(notify = v)) },
            )
        }
    }
}
