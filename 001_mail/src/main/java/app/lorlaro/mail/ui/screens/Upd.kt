package app.lorlaro.mail.ui.screens

import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.MailRepo

/** Saves account [id] changed by [f], read fresh from the repo; an unknown id changes nothing. */
internal fun upd(repo: MailRepo, id: String, f: (Account) -> Account) {
    repo.account(id)?.let { repo.updateAccount(f(it)) }
}
