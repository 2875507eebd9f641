package app.lorlaro.mail.data

import androidx.compose.runtime.mutableStateListOf
import app.lorlaro.mail.mail.MailClient
import app.lorlaro.mail.mail.MailException
import app.lorlaro.mail.mail.Secrets
import app.lorlaro.mail.mail.friendly
import app.lorlaro.mail.ui.theme.Density
import app.lorlaro.mail.ui.theme.ThemeMode
import app.lorlaro.mail.ui.theme.UiFont
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MailRepo(
    private val secrets: Secrets?,
    private val client: MailClient?
) {

    val accounts = mutableStateListOf<Account>()
    val signatures = mutableStateListOf<Signature>()
    val templates = mutableStateListOf<Template>()
    val quickReplies = mutableStateListOf<String>()
    val rules = mutableStateListOf<Rule>()
    val vips = mutableStateListOf<String>()

    private lateinit var platform: Platform
    /**
     * A missing client fails with "Offline". Other errors are rethrown as MailException with a
     * friendly message.
     */
    suspend fun loadMailboxCopy(a: Account): Result<Pair<String, Long>> =
        client?.let { c ->
            runCatching { withContext(Dispatchers.IO) { c.loadMailboxCopy(a) } }
                .recoverCatching { throw MailException(it.friendly()) }
        } ?: Result.failure(MailException("Offline"))

    suspend fun deleteMailboxCopy(accountId: String): Result<Unit> {
        val account = account(accountId)
            ?: return Result.failure(MailException("Account removed"))
        val c = client ?: return Result.failure(MailException("Offline"))
        return runCatching { withContext(Dispatchers.IO) { c.deleteMailboxCopy(account) } }
            .onSuccess {
                // After the server copy is deleted, offline entries keyed with the "mailbox|"
                // prefix are cleared.
                updateSettings { settings ->
                    val cleanedOffline = settings.snoozed.copy(
                        sync = settings.snoozed.sync.filterNot { it.startsWith("mailbox|") },
                        hints = settings.snoozed.hints.filterNot { it.startsWith("mailbox|") }
                    )
                    settings.change(
                        snoozed = cleanedOffline,
                        offlineWasOnce = false,
                        offlineForced = settings.offlineForced.filterNot { it.substringBefore('|') == "mailbox" }.toSet(),
                        offlinePinned = settings.offlinePinned.filterNot { it.startsWith("mailbox|") }.toSet()
                    )
                }
            }
            .recoverCatching { throw MailException(it.friendly()) }
    }

    fun restore(c: Backup.Contents): RestoreResult {
        val needSignIn = mutableListOf<String>()
        val accountIdMap = HashMap<String, String>()
        c.accounts.forEach { incoming ->
            val existing = accounts.firstOrNull { it.email.equals(incoming.email, true) }
            val unchanged = existing != null && Backup.sameSignIn(existing, incoming)
            // A new id must not collide with an account or with secrets left behind by one.
            val id = existing?.id ?: generateSequence {
                UUID.randomUUID().toString().take(12)
            }.first { candidate ->
                account(candidate) == null &&
                    secrets?.get(candidate) == null &&
                    secrets?.get("oauth_$candidate") == null
            }
            val restored = incoming.copy(id = id)
            // Maps each backup id to its local id so rules and the default account follow renamed
            // accounts.
            accountIdMap[incoming.id] = id
            val key = if (restored.isOAuth) "oauth_$id" else id
            val plainTransport = restored.imap.security == Security.NONE ||
                restored.smtp.security == Security.NONE
            // Trusted needs TLS on both servers, sign-in settings that repairOx leaves unchanged
            // and, for OAuth, allowed endpoints.
            val trusted = !plainTransport && Backup.sameSignIn(restored, repairOx(restored)) &&
                (!restored.isOAuth || MailClient.oauthEndpointsAllowed(
                    restored.oauthProvider,
                    restored.imap,
                    restored.smtp
                ))
            // An existing account whose sign-in changed, or that is no longer trusted, loses both
            // its password and its OAuth secret.
            if (existing != null && (!unchanged || !trusted)) {
                secrets?.remove(id)
                secrets?.remove("oauth_$id")
            }
            // A backup secret is copied only for a trusted account that is new or has the same
            // sign-in, and never over a non-blank stored one. It is looked up under the backup's
            // own id and stored under the local id.
            if (trusted && (existing == null || unchanged) && secrets?.get(key).isNullOrBlank()) {
                c.secrets[if (incoming.isOAuth) "oauth_${incoming.id}" else incoming.id]
                    ?.takeIf { it.isNotBlank() }
                    ?.let { secrets?.put(key, it) }
            }
            val hasPassword = trusted && (existing == null || unchanged) &&
                !secrets?.get(key).isNullOrBlank()
            val stored = if (hasPassword) {
                restored.copy(statusMessage = null)
            } else {
                needSignIn += restored.email
                restored.copy(
                    statusMessage = when {
                        restored.isOAuth ->
                            "Restored from a backup. Tap Sign in again to reconnect."
                        plainTransport ->
                            "This backup uses an unencrypted server. Check both servers and enable TLS before signing in."
                        !trusted ->
                            "Check both server settings and enter the password to reconnect."
                        existing != null && !unchanged ->
                            "Backup changed your sign-in settings. Check both servers and enter the password to reconnect."
                        else ->
                            "Restored from a backup. Enter the password to start syncing."
                    }
                )
            }
            // Drops live sessions for this id so none keeps using the sign-in replaced below.
            client?.stopIdle(restored.id)
            client?.disconnect(restored.id)
            if (existing != null) {
                val idx = accounts.indexOf(existing)
                accounts[idx] = stored
            } else {
                accounts += stored
            }
        }

        // Appends the backup entries whose key is not present yet.
        fun <T> merge(list: MutableList<T>, add: List<T>, key: (T) -> Any?) {
            // Adding to seen also skips duplicates within the backup itself.
            val seen = list.map(key).toHashSet()
            add.forEach { if (seen.add(key(it))) list += it }
        }

        merge(signatures, c.signatures) { it.id }
        merge(templates, c.templates) { it.id }
        merge(quickReplies, c.quickReplies) { it }
        // Rules for an account-less scope are kept as-is. Rules tied to a backup account id with
        // no mapping are dropped.
        merge(rules, c.rules.mapNotNull { rule ->
            val sourceAccountId = rule.accountId ?: return@mapNotNull rule
            accountIdMap[sourceAccountId]?.let {
                rule.copy(accountId = it)
            }
        }) { it.id }
        // Only incoming addresses are lowercased. Existing entries are compared as stored.
        merge(vips, c.vips.map { it.lowercase() }) { it }
        // The current default is kept while its account exists. Otherwise the mapped backup
        // default is used, then the first account.
        val keepDefault = settings.defaultAccount.takeIf { id ->
            accounts.any { it.id == id }
        }
        val restoredDefault = accountIdMap[c.settings.defaultAccount]
        updateSettings {
            c.settings.copy(defaultAccount = keepDefault ?: restoredDefault ?: accounts.firstOrNull()?.id)
        }
        // An unknown enum name throws inside runCatching, leaving that preference unchanged.
        c.prefs["theme"]?.let { runCatching { setTheme(ThemeMode.valueOf(it)) } }
        c.prefs["density"]?.let { runCatching { setDensity(Density.valueOf(it)) } }
        c.prefs["font"]?.let { runCatching { setFont(UiFont.valueOf(it)) } }
        persistPrefs()
        persistAccounts()
        saveSignatures(); saveTemplates(); saveQuickReplies(); saveRules(); saveVips()
        platform.pushChanged()
        return RestoreResult(c.accounts.size, needSignIn)
    }
}
