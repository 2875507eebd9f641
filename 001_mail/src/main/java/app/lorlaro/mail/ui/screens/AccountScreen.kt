/*
 * AccountScreen routes the account-related Screen values to their pages. Each account page looks
 * its account up in app.repo and draws nothing when it is gone. Edits go back through repo, and
 * navigation goes through app.push, pop and root. Server checks and address searches run in the
 * composition's coroutine scope, guarded by a busy flag so a second tap doesn't start a second
 * run.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.Sheet
import app.lorlaro.mail.data.Account
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.data.Security
import app.lorlaro.mail.data.ServerConfig
import app.lorlaro.mail.mail.OwnAddress
import app.lorlaro.mail.ui.components.Choice
import app.lorlaro.mail.ui.components.IconBtn
import app.lorlaro.mail.ui.components.R
import app.lorlaro.mail.ui.components.TextBtn
import app.lorlaro.mail.ui.theme.Snd
import app.lorlaro.mail.ui.theme.ts
import kotlinx.coroutines.launch

/** Adding an account (AddAccount, Setup, OAuthSetup) and an account's pages (Account, AccountServers, SigDefaults). */
@Composable
fun AccountScreen(app: AppState, s: Screen) {
    // Any other Screen draws nothing here.
    when (s) {
        Screen.AddAccount -> AddAccountPage(app)
        is Screen.Setup -> SetupPage(app, s)
        Screen.OAuthSetup -> OAuthSetupPage(app)
        is Screen.Account -> AccountPage(app, s.id)
        is Screen.AccountServers -> AccountServersPage(app, s.id)
        is Screen.SigDefaults -> SigDefaultsPage(app, s.accountId)
        else -> {}
    }
}

/** An address field over the preset providers and "Other IMAP account"; Continue looks the address up in Setup. */
@Composable
private fun AddAccountPage(app: AppState) {
    // The options below read this same state to build their Setup screens. Each change is trimmed,
    // so a space typed at either end is dropped at once.
    val email = remember { mutableStateOf("") }
    Page(app, "Add account") {
        Field(email.value, { email.value = it.trim() }, "Email address", "you@example.com")
        // Continue pushes Setup with whatever is typed, even an empty string; no check happens
        // here.
        TextBtn("Continue", { app.push(Screen.Setup(email.value)) })
        Group("Providers") {
            AddAccountPresetOptions(app, email)
            AddAccountOtherImapOption(email)
        }
    }
}

/**
 * The rows between an account's names and its Signatures row: where its mail is served, leading to
 * [Screen.AccountServers].
 */
@Composable
internal fun AccountServersRow(account: Account, repo: MailRepo, id: String) {
    // The subtitle joins both hosts, e.g. "imap.example.com · smtp.example.com".
    R("Servers", subtitle = "${account.imap.host} · ${account.smtp.host}", chevron = true, screen = Screen.AccountServers(id))
}

/** One account: its names and servers, switches, sync now, its addresses, and removing it. */
@Composable
private fun AccountPage(app: AppState, id: String) {
    val repo = app.repo
    val account = repo.account(id) ?: return
    val scope = rememberCoroutineScope()
    val c = Snd.c
    Page(app, account.name) {
        Group { AccountDetailsGroup(account, app, repo, id)(this) }
        Group { AccountSwitchesGroup(account, repo, id, app)(this) }
        // A missing entry in syncing counts as not syncing.
        Group { with(AccountSyncRow(repo.syncing[id] == true, scope, repo, id, app, c)) { Show() } }
        AddressesGroup(app, account)
        Group {
            R("Remove account", destructive = true, onClick = {
                app.showSheet(Sheet.Confirm("Remove ${account.email}?",
                    "Its mail on this computer and its password or sign-in go. The mail on the server stays.", "Remove") {
                    repo.removeAccount(id)
                    // Once the last account is removed, root replaces the navigation with Welcome.
                    // Otherwise pop leaves this page, whose account no longer exists.
                    if (repo.accounts.isEmpty()) app.root(Screen.Welcome) else app.pop()
                })
            })
        }
    }
}

/** The account's other addresses, each with its remove button, and the ones found on the server to add or dismiss. */
@Composable
private fun AddressesGroup(app: AppState, account: Account) {
    val repo = app.repo
    val c = Snd.c
    // Both values are keyed on account.id, so found addresses and the search flag start fresh for
    // another account.
    var found by remember(account.id) { mutableStateOf<List<OwnAddress>>(emptyList()) }
    var finding by remember(account.id) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Group("Addresses") {
        R(account.email, subtitle = "Main address")
        for (identity in account.aliases) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { R(identity.email, subtitle = identity.name.ifBlank { null }) }
                AliasRemoveButton(c, identity, repo, account)()
            }
        }
        for (f in found) {
            Row(Modifier.fillMaxWidth().padding(end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { R(f.email, subtitle = "Found on the server") }
                // Add and dismiss both drop the address from the local found list, so the row
                // disappears as soon as the repo call has been made.
                IconBtn("add_circle_outline", { repo.addFoundAddress(account.id, f); found = found - f }, "Add ${f.email}")
                IconBtn("close", { repo.dismissFoundAddress(account.id, f.email); found = found - f }, "Dismiss ${f.email}")
            }
        }
        R(if (finding) "Looking…" else "Find your addresses", subtitle = "Addresses you send from, seen in your mail", onClick = {
            if (!finding) scope.launch {
                finding = true
                repo.findAddresses(account.id)
                    .onSuccess { found = it; if (it.isEmpty()) app.toast("No other addresses found") }
                    .onFailure { app.err(it.message ?: "Couldn't look for addresses") }
                finding = false
            }
        })
    }
}

/** An account's IMAP and SMTP settings; Save checks them with the server before storing them. */
@Composable
private fun AccountServersPage(app: AppState, id: String) {
    val account = app.repo.account(id) ?: return
    // The forms are remembered per id, so typed edits survive recomposition but start again from
    // the saved config for another account. The password starts empty, and the field's hint says
    // an empty password keeps the saved one.
    val imap = remember(id) { ServerForm(account.imap) }
    val smtp = remember(id) { ServerForm(account.smtp) }
    var password by remember(id) { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Page(app, "Servers", actions = {
        TextBtn(if (busy) "Checking…" else "Save", {
            // busy stops a second save. The old error is cleared first. Success toasts and pops
            // back, and failure shows its message above the fields.
            if (!busy) scope.launch {
                busy = true; error = null
                app.repo.updateServers(account, imap.config(), smtp.config(), password)
                    .onSuccess { app.toast("Saved"); app.pop() }
                    .onFailure { error = it.message }
                busy = false
            }
        })
    }) {
        error?.let { Text(it, style = ts(14f, 400, Snd.c.danger)) }
        ServerFields("Incoming mail", "IMAP", imap)
        ServerFields("Outgoing mail", "SMTP", smtp)
        Field(password, { password = it }, "Password", "Leave empty to keep the saved one", kind = "password")
    }
}

/** The editable fields of one server, as text. */
internal class ServerForm(c: ServerConfig) {
    var host by mutableStateOf(c.host)
    /**
     * A port of 0 or less shows as an empty field. config() turns it back into a number: "993"
     * gives 993, while "" or "99x" gives 0.
     */
    var port by mutableStateOf(if (c.port > 0) c.port.toString() else "")
    var security by mutableStateOf(c.security)
    var user by mutableStateOf(c.username)

    fun config() = ServerConfig(host.trim(), port.trim().toIntOrNull() ?: 0, security, user.trim())
}

/** Host, port, security and user name of one [proto] server, under [header]. */
@Composable
internal fun ServerFields(header: String, proto: String, f: ServerForm) {
    Group("$header ($proto)") {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Field(f.host, { f.host = it.trim() }, "$proto host", "mail.example.com")
            Field(f.port, { f.port = it.trim() }, "$proto port", kind = "number")
            Field(f.user, { f.user = it.trim() }, "$proto user name", "you@example.com")
        }
        // One option per Security entry, labelled by its label. Picking one sets the form's
        // security at once.
        Choice(Security.entries.map { Triple(it, it.label, null) }, f.security) { f.security = it }
    }
}

/** Which signature new mail and replies get, and the name and removal of each other address. */
@Composable
private fun SigDefaultsPage(app: AppState, accountId: String) {
    val repo = app.repo
    val account = repo.account(accountId) ?: return
    Page(app, "Signatures") {
        Group("New mail") { SignatureNewChoice(repo, account)(this) }
        Group("Replies and forwards") { SignatureReplyChoice(repo, account)(this) }
        // Each alias gets its own group of signature fields, titled by its address.
        for (idn in account.aliases) Group(idn.email) { SignatureIdentityFields(idn, app, repo, accountId, account)(this) }
    }
}
