package app.lorlaro.mail.data

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.graphics.toArgb
import app.lorlaro.mail.mail.MailClient
import app.lorlaro.mail.mail.MailException
import app.lorlaro.mail.mail.OAuthProvider
import app.lorlaro.mail.mail.Secrets
import app.lorlaro.mail.mail.friendly
import app.lorlaro.mail.ui.theme.Palette
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MailRepo(private val secrets: Secrets?, private val client: MailClient?) {
    private val accounts = mutableStateListOf<Account>()
    private val signatures = mutableStateListOf<Signature>()
    private val templates = mutableStateListOf<Template>()
    private val quickReplies = mutableStateListOf<String>()
    private val rules = mutableStateListOf<Rule>()
    private val vips = mutableStateListOf<String>()
    private lateinit var platform: Platform

    /** Emit transfer payloads for the chosen [ids]; [withPasswords] adds login credentials (IMAP + SMTP, shared) so the other device can connect. */
    fun transferCodes(ids: List<String>, withPasswords: Boolean): List<String> {
        val selected = accounts.filter { it.id in ids }
        val entries = selected.map { a ->
            val pw = if (withPasswords && !a.isOAuth) secrets?.get(a.id) else null
            // The same stored password fills both the IMAP and SMTP slots, since one secret per
            // account serves both logins.
            Transfer.Entry(a.email, a.displayName, a.name, a.imap, a.smtp, a.isOAuth, pw, pw, a.aliases)
        }
        return Transfer.encode(entries)
    }

    /** Add (or update by email) accounts from transfer payloads. Returns which were added vs updated. */
    fun importTransfer(entries: List<Transfer.Entry>): TransferResult {
        val added = mutableListOf<String>(); val updated = mutableListOf<String>()
        val needPw = mutableListOf<String>(); val needSignIn = mutableListOf<String>()
        val palette = listOf(Palette.work, Palette.personal, Palette.studio, Palette.swipeSnooze, Palette.sender[2], Palette.sender[0])
        // Emails are deduplicated case-insensitively, so only the first entry for an address is
        // imported.
        for (entry in entries.distinctBy { it.email.lowercase() }) {
            val existing = accounts.firstOrNull { it.email.equals(entry.email, true) }
            // An existing account keeps its id so credentials already stored under that id still
            // match.
            val id = existing?.id ?: UUID.randomUUID().toString().take(12)
            val oauthProv = if (entry.oauth) OAuthProvider.forHost(entry.imap.host)?.id else null
            // Either password is accepted, with the IMAP one preferred.
            val pw = entry.imapPassword ?: entry.smtpPassword
            if (pw != null && !entry.oauth) secrets?.put(id, pw)
            // Credential keys: OAuth uses a reserved key (oauth_<id>); password uses the account id.
            val hasCred = if (pw != null && !entry.oauth) true
            else existing != null && (secrets?.get(id) != null || secrets?.get("oauth_$id") != null) && existing.isOAuth == entry.oauth
            val account = existing ?: Account(
                id = id, email = entry.email.trim(), displayName = entry.displayName.trim(),
                name = entry.accountName.takeIf { it.isNotBlank() && !it.equals(entry.email, true) } ?: entry.email.substringAfter('@').substringBefore('.').replaceFirstChar { it.uppercase() },
                color = palette[accounts.size % palette.size].toArgb(), imap = entry.imap, smtp = entry.smtp,
            )
            // Imported server settings and auth kind override an existing account. A blank display
            // name keeps the old one, and aliases are merged with the account's own address
            // removed.
            val a = account.copy(
                displayName = entry.displayName.trim().ifBlank { existing?.displayName ?: "" },
                imap = entry.imap, smtp = entry.smtp,
                authKind = if (entry.oauth) AuthKind.OAuth else AuthKind.Password,
                oauthProvider = oauthProv ?: existing?.oauthProvider,
                aliases = ((existing?.aliases ?: emptyList()) + entry.aliases)
                    .distinctBy { it.email.lowercase() }
                    .filter { !it.email.equals(entry.email, true) },
                statusMessage = if (hasCred) null else if (entry.oauth) "Added from a transfer code. Tap Sign in again to connect." else "Added from a transfer code. Enter the password to start syncing.",
            )
            // Drops any open session under this id so the next connection uses the imported
            // settings.
            client?.disconnect(id)
            if (existing != null) { accounts[accounts.indexOf(existing)] = a; updated += a.email } else { accounts += a; added += a.email }
            // Accounts without a usable credential are reported so the caller can prompt for a
            // password or sign-in.
            if (!hasCred) (if (entry.oauth) needSignIn else needPw) += a.email
        }
        // Adopt the first account as default if none was set yet.
        if (settings.defaultAccount.isEmpty()) accounts.firstOrNull()?.let { a -> updateSettings { it.copy(defaultAccount = a.id) } }
        // Saved and announced once, after all entries are applied.
        persistAccounts()
        platform.pushChanged()
        return TransferResult(added, updated, needPw, needSignIn)
    }

    /** Serialise the whole settings backup (optionally including account credentials) to text. */
    fun backup(passphrase: String?): String {
        val securePairs = mutableMapOf<String, String>()
        // Credentials go into the backup only when a non-empty passphrase protects it.
        if (!passphrase.isNullOrEmpty()) accounts.forEach { a ->
            // OAuth credentials are managed tokens under the reserved key; password accounts store by id.
            val key = if (a.isOAuth) "oauth_${a.id}" else a.id
            secrets?.get(key)?.let { securePairs[key] = it }
        }
        return Backup.write(Backup.Contents(accounts.toList(), securePairs, signatures.toList(), templates.toList(), quickReplies.toList(), rules.toList(), vips.toList(), settings, mapOf("theme" to theme.name, "density" to density.name, "font" to font.name), System.currentTimeMillis()), passphrase)
    }

    // ── Mailbox Copy ─────────────────────────────────────────────────────────
    /**
     * Save a copy of the account's mailbox using [passphrase].
     *
     * Failures are returned as a [Result] carrying a [MailException] with a friendly message.
     */
    suspend fun saveMailboxCopy(accountId: String, passphrase: String): Result<Unit> {
        val a = account(accountId) ?: return Result.failure(MailException("Account removed"))
        val c = client ?: return Result.failure(MailException("Offline"))
        // Checked before any IO work starts.
        if (passphrase.length < 8) return Result.failure(MailException("Use a passphrase of at least 8 characters."))
        return runCatching<Unit> { withContext(Dispatchers.IO) { writeMailboxCopy(c, a, this@MailRepo, passphrase) } }
            // Record the copy only on success.
            .onSuccess { updateSettings { s -> s.copy(lastMailboxCopyAt = s.lastMailboxCopyAt + (a.id to System.currentTimeMillis())) } }
            .recoverCatching { throw MailException(it.friendly()) }
    }

}
