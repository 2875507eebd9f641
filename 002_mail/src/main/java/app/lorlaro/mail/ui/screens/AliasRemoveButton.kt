/*
 * A composable icon button that removes one identity from an account's aliases and saves the
 * updated account through the repo.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.Identity
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.ui.components.IconBtn
import app.lorlaro.mail.ui.theme.SndColors

internal class AliasRemoveButton(
    private val colors: SndColors,
    private val identity: Identity,
    private val repo: MailRepo,
    private val account: Account,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconBtn(
            name = "remove_circle_outline",
            onClick =
                remember(repo, account, identity) {
                    {
                        // Minus builds a new alias collection and copy a new account, leaving the
                        // held account untouched. The click lambda is remembered against repo,
                        // account and identity, so a newer account instance gives a fresh lambda
                        // instead of reusing a stale one. If the identity isn't among the aliases,
                        // an unchanged copy is still sent.
                        repo.updateAccount(account.copy(aliases = account.aliases - identity))
                    }
                },
            tint = colors.tx3,
            size = 36.dp,
            iconSize = 20f,
            contentDescription = "Remove " + identity.email,
        )
    }
}
