package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.Sheet
import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.Backup
import app.lorlaro.mail.data.Security
import app.lorlaro.mail.data.ServerConfig
import app.lorlaro.mail.mail.Autoconfig
import app.lorlaro.mail.mail.Discovered
import app.lorlaro.mail.mail.MailException
import app.lorlaro.mail.mail.OAuthFlow
import app.lorlaro.mail.mail.OAuthLoop
import app.lorlaro.mail.mail.OAuthProvider
import app.lorlaro.mail.mail.OAuthRequired
import app.lorlaro.mail.mail.friendly
import app.lorlaro.mail.ui.Fmt
import app.lorlaro.mail.ui.components.R
import app.lorlaro.mail.ui.components.TextBtn
import app.lorlaro.mail.ui.theme.Snd
import app.lorlaro.mail.ui.theme.ts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Setting up one account: the address and password, then Continue looks up the servers (unless
 * [Screen.Setup.manual] or the lookup found none, when the manual form is shown), checks them with
 * the server and adds the account. A preset with a sign-in offers that instead of the password.
 */
@Composable
internal fun SetupPage(app: AppState, s: Screen.Setup) {
    val repo = app.repo
    var email by remember { mutableStateOf(s.email) }
    var password by remember { mutableStateOf("") }
    var manual by remember { mutableStateOf(s.manual) }
    var found by remember { mutableStateOf<Discovered?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val imap = remember { ServerForm(ServerConfig("", 993, Security.SSL, "")) }
    val smtp = remember { ServerForm(ServerConfig("", 465, Security.SSL, "")) }
    val scope = rememberCoroutineScope()
    val preset = Autoconfig.byId(s.provider) ?: Autoconfig.providerFor(email)
    val oauth = OAuthProvider.byId(preset?.oauthProvider)
    // On the window's thread whatever thread the checks resume on, so root() never shows a half-changed stack.
    val run = { job: suspend () -> Unit -> if (!busy) scope.launch(Dispatchers.Main) { busy = true; error = null; job(); busy = false } }
    Page(app, preset?.label ?: if (manual) "Other IMAP account" else "Add account") {
        preset?.help?.let { Text(it, style = ts(14f, 400, Snd.c.tx2)) }
        Field(email, { email = it.trim(); found = null }, "Email address", "you@example.com")
        if (oauth != null) Group {
            R("Sign in with ${oauth.label}", subtitle = "In your browser", icon = "login", onClick = {
                run { signInWithBrowser(app, oauth, email).onSuccess { finishSetup(app, it) }.onFailure { error = it.message } }
            })
        }
        if (preset?.oauthOnly != true) Field(password, { password = it }, preset?.passwordLabel ?: "Password", kind = "password")
        found?.let { d ->
            Group("Found") {
                R("Incoming: ${d.imap.host}", value = "${d.imap.port} · ${d.imap.security.label}")
                R("Outgoing: ${d.smtp.host}", value = "${d.smtp.port} · ${d.smtp.security.label}")
                R("From ${d.source}")
            }
        }
        if (manual) {
            ServerFields("Incoming mail", "IMAP", imap)
            ServerFields("Outgoing mail", "SMTP", smtp)
        }
        error?.let { Text(it, style = ts(14f, 400, Snd.c.danger)) }
        TextBtn(if (busy) "Checking…" else "Continue", {
            run {
                val d = if (manual) {
                    Discovered(imap.config().let { it.copy(username = it.username.ifEmpty { email }) },
                        smtp.config().let { it.copy(username = it.username.ifEmpty { email }) }, null, "your settings")
                } else found ?: Autoconfig.discover(email, s.provider).onSuccess { found = it }.getOrElse { e ->
                    // Nothing found: the manual form takes over, unless the provider wants its sign-in.
                    if (e !is OAuthRequired) manual = true
                    null.also { error = friendly(e) }
                }
                if (d != null) repo.verify(d, password)
                    .onSuccess { v -> finishSetup(app, repo.addAccount(email, "", d, v.imap, password, v.smtp)) }
                    .onFailure { error = it.message }
            }
        })
    }
}

/** A new account is synced and its Inbox opened; a settings copy kept in its mailbox is offered. */
private fun finishSetup(app: AppState, acc: Account) {
    app.repo.syncInBackground(acc.id)
    app.root(Screen.Inbox(null, acc.id))
    app.launch { restoreMailboxAfterSignIn(app, acc) }
}

/**
 * Signs in through [p]'s page in the browser: the redirect comes back to [OAuthLoop] on a loopback
 * port, its code is exchanged for tokens, and [app.lorlaro.mail.data.MailRepo.signInWithOAuth] checks
 * them over XOAUTH2 and adds the account.
 */
private suspend fun signInWithBrowser(app: AppState, p: OAuthProvider, email: String): Result<Account> {
    val repo = app.repo
    val clientId = repo.oauthClientId(p)
    if (clientId.isEmpty()) {
        app.push(Screen.OAuthSetup)
        return Result.failure(MailException("Add the client ID of your ${p.label} app registration first."))
    }
    val loop = OAuthLoop()
    if (!loop.start()) return Result.failure(MailException("The sign-in couldn't listen on this computer: its ports are taken."))
    return try {
        val redirect = OAuthFlow.redirect(p, loop.port)
        val verifier = OAuthFlow.newVerifier()
        val state = OAuthFlow.newState()
        app.openUrl(OAuthFlow.authorizeUrl(p, clientId, redirect, OAuthFlow.challenge(verifier), state, email.ifBlank { null }))
        val back = loop.await()
        when {
            back.code == null -> Result.failure(MailException(back.error ?: "The sign-in was cancelled."))
            back.state != state -> Result.failure(MailException("The sign-in answer didn't belong to this sign-in."))
            else -> runCatching { OAuthFlow.exchange(p, clientId, redirect, back.code, verifier) }
                .fold({ t -> repo.signInWithOAuth(p, t, t.email ?: email, "") }, { Result.failure(MailException(friendly(it))) })
        }
    } finally {
        loop.stop()
    }
}

/** The client IDs of the app registrations the sign-ins use, one per provider. */
@Composable
internal fun OAuthSetupPage(app: AppState) {
    val repo = app.repo
    val ids = remember { mutableStateMapOf<OAuthProvider, String>().apply { OAuthProvider.entries.forEach { put(it, repo.oauthClientId(it)) } } }
    Page(app, "Sign-in setup") {
        Text("Signing in with Google or Microsoft needs the client ID of an app you register with them.",
            style = ts(14f, 400, Snd.c.tx2))
        for (p in OAuthProvider.entries) Group(p.label) {
            if (p == OAuthProvider.Microsoft) OpenEntraAdminCenterContent(app)
            R("Client ID", value = ids[p].orEmpty().ifEmpty { "Not set" }, chevron = true, onClick = {
                app.editText("${p.label} client ID", "Client ID", ids[p].orEmpty()) { repo.setOauthClientId(p, it); ids[p] = repo.oauthClientId(p) }
            })
        }
    }
}

/**
 * Offers to restore the settings copy saved in [acc]'s mailbox, if it holds one: it asks for the
 * copy's passphrase and restores it.
 */
internal suspend fun offerMailboxRestore(app: AppState, acc: Account) {
    val (text, at) = app.repo.loadMailboxCopy(acc).getOrNull() ?: return
    app.showSheet(Sheet.Confirm("Restore your settings?", "${acc.email} holds a copy of your settings from ${Fmt.when_(at)}.", "Restore") {
        app.editText("Passphrase", "The one chosen for this copy", "", kind = "password") { pass ->
            app.launch {
                runCatching { Backup.read(text, pass) }
                    .onSuccess { c -> app.toast("Restored ${app.repo.restore(c).accounts} account(s).") }
                    .onFailure { app.err(it.message ?: "Couldn't restore this copy.") }
            }
        }
    })
}
