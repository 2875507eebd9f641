package app.lorlaro.mail.data

import androidx.compose.runtime.mutableStateListOf
import app.lorlaro.mail.mail.Discovered
import app.lorlaro.mail.mail.MailClient
import app.lorlaro.mail.mail.MailException
import app.lorlaro.mail.mail.OAuthStore
import app.lorlaro.mail.mail.Secrets
import app.lorlaro.mail.mail.friendly
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MailRepo(
    private val db: Db?,
    private val secrets: Secrets?,
    client: MailClient?,
    private val oauth: OAuthStore?,
) {
    private var platform: Platform = Platform()
    private val scope = CoroutineScope(Dispatchers.Default)
    private val client: MailClient? = client
    private val accounts = mutableStateListOf<Account>()
    private val folders = mutableStateListOf<Folder>()
    private val messages = mutableStateListOf<Message>()
    private val outgoing = mutableStateListOf<Outgoing>()
    /** Checks the sender address [from] on the account's SMTP server. A failure is a MailException
     *  with a user-facing message; success carries the server's answer. */
    suspend fun checkSender(accountId: String, from: String): Result<String> {
        val account = account(accountId)
            ?: return Result.failure(MailException("Account removed"))
        val client = client ?: return Result.failure(MailException("Offline"))
        return runCatching {
            withContext(Dispatchers.IO) {
                client.checkSender(account, from)
            }
        }.recoverCatching { throw MailException(friendly(it)) }
    }

    /** Asks the account's SMTP server for its message size limit and stores it on the account.
     *  Best-effort and silent: a failed or zero answer leaves the account unchanged. */
    fun learnSendLimit(id: String) {
        val client = client ?: return
        scope.launch {
            val account = account(id) ?: return@launch
            val limit = runCatching {
                withContext(Dispatchers.IO) {
                    client.sendLimit(account)
                }
            }.getOrDefault(0L)
            // Re-reads the account after the network call so the limit lands on its current state;
            // copying the account captured before the await would overwrite edits made meanwhile,
            // and a removed account is skipped.
            if (limit > 0) account(id)?.let { updateAccount(it.copy(sendLimit = limit)) }
        }
    }

    /** For an `imap.<zone>.appsuite.cloud` account whose SMTP host isn't on appsuite.cloud, points
     *  SMTP at `smtp.<zone>.appsuite.cloud` (SSL, port 465). Also clears sync errors left behind by
     *  cancelled syncs. */
    private fun repairOx(a: Account): Account {
        var fixed = a
        // Only a two-lowercase-letter zone matches, e.g. imap.eu.appsuite.cloud gives region "eu"
        // and SMTP host smtp.eu.appsuite.cloud; other hosts keep their SMTP settings.
        val zone = Regex("""^imap\.([a-z]{2})\.appsuite\.cloud$""").find(fixed.imap.host)
        if (zone != null) {
            val region = zone.groupValues[1]
            if (!fixed.smtp.host.endsWith(".appsuite.cloud")) {
                // A blank SMTP username falls back to the account's email.
                fixed = fixed.copy(smtp = ServerConfig("smtp.$region.appsuite.cloud", 465, Security.SSL, fixed.smtp.username.ifBlank { fixed.email }))
            }
        }
        val stale = fixed.syncError?.contains("left the composition", ignoreCase = true) == true ||
            fixed.syncError?.contains("was cancelled", ignoreCase = true) == true
        if (stale) fixed = fixed.copy(syncError = null)
        return fixed
    }

    fun updateAccount(a: Account) {
        val i = accounts.indexOfFirst { it.id == a.id }
        // An unknown id changes nothing and nothing is saved.
        if (i >= 0) { accounts[i] = a; persistAccounts() }
    }

    /** Re-points an account at different servers. Verifies the new servers first; on success
     *  stores the password, drops the pooled connections so the next sync connects the new host,
     *  and saves the verified servers. */
    suspend fun updateServers(a: Account, imap: ServerConfig, smtp: ServerConfig, password: String?): Result<Unit> {
        // An empty password counts as not entered and falls back to the stored one.
        val secret = password?.takeIf { it.isNotEmpty() } ?: secrets?.get(a.id)
            ?: return Result.failure(MailException("Enter the password"))
        return verify(Discovered(imap, smtp, a.provider, method = "manual"), secret).fold(
            onSuccess = { v ->
                secrets?.put(a.id, secret)
                client?.disconnect(a.id)
                updateAccount(a.copy(imap = v.imap, smtp = v.smtp, syncError = null))
                Result.success(Unit)
            },
            onFailure = { Result.failure(it) },
        )
    }

    private fun persistAccounts() {
        val p = db ?: return
        // Copied here so the background save writes the list as it stands now, not a list that may
        // change while the save runs.
        val snapshot = accounts.toList()
        io { p.accounts.save(snapshot, p.secrets.presentIds()); p.secrets.purgeForgotten() }
    }

    fun removeAccount(id: String) {
        // Drop notifications this account posted before forgetting it — once its messages are
        // gone these ids can't be recomputed for clearing.
        messages.filter { it.accountId == id }.forEach { platform.clearNotice(it.accountId, it.id) }
        accounts.removeAll { it.id == id }
        folders.removeAll { it.accountId == id }
        messages.removeAll { it.accountId == id }
        // filter makes a separate list first, so deleteOutgoing can change outgoing without
        // disturbing this loop.
        outgoing.filter { it.accountId == id }.forEach { deleteOutgoing(it.id) }
        // Runs after the removal above, so the new default is never the removed account; it
        // becomes null when no accounts remain.
        if (settings.defaultAccount == id) updateSettings { it.copy(defaultAccount = accounts.firstOrNull()?.id) }
        secrets?.remove(id); oauth?.signOut(id); client?.disconnect(id)
        db?.let { p -> io { p.outgoing.purge(id); p.folders.remove(id); p.bodies.remove(id) } }
        persistAccounts(); platform.pushChanged(); platform.mailChanged()
    }

    fun syncInBackground(accountId: String? = null): Job = scope.launch { syncAll(accountId) }
}
