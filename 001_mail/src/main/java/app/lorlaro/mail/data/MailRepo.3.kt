package app.lorlaro.mail.data

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.graphics.toArgb
import app.lorlaro.mail.mail.Discovered
import app.lorlaro.mail.mail.MailClient
import app.lorlaro.mail.mail.MailException
import app.lorlaro.mail.mail.OwnAddress
import app.lorlaro.mail.mail.Secrets
import app.lorlaro.mail.mail.Verified
import app.lorlaro.mail.mail.friendly
import app.lorlaro.mail.ui.theme.Palette
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MailRepo(
    private val secrets: Secrets?,
    private val client: MailClient?,
    private var platform: Platform,
) {
    val accounts = mutableStateListOf<Account>()

    val folders = mutableStateListOf<Folder>()

    val messages = mutableStateListOf<Message>()

    private var phoneBook: List<Contact>? = null

    val addressSuggestions = mutableStateMapOf<String, List<OwnAddress>>()

    fun contacts(): List<Contact> {
        val mail = mailContacts()

        if (!settings.phoneContacts) return mail
        // The phone book is read once and cached. A failed read caches an empty list, so it is not
        // retried while this repo lives.
        val book = phoneBook ?: runCatching { platform.phoneContacts() }.getOrElse { emptyList() }.also { phoneBook = it }
        val seen = mail.associateBy { it.email.lowercase() }

        // Contacts known only by address take their name from the phone book.
        val named = mail.map { c ->
            if (c.name == c.email) book.firstOrNull { it.email.equals(c.email, true) }?.let { c.copy(name = it.name) } ?: c else c
        }
        return named + book.filter { it.email.lowercase() !in seen }
    }

    private fun mailContacts(): List<Contact> {
        val mine = accounts.flatMap { it.identities }.map { it.email.lowercase() }.toSet()
        val count = HashMap<String, Pair<String, Int>>()
        fun add(name: String, email: String, w: Int) {
            val e = email.lowercase()
            // Own identity addresses never become contacts.
            if (e.isBlank() || e in mine) return
            val v = count[e]
            // The first non-blank name seen for an address is kept.
            count[e] = Pair(v?.first?.ifBlank { name } ?: name, w + (v?.second ?: 0))
        }
        // Received mail weighs 1 (bulk 0), recipients of sent mail weigh 3.
        messages.forEach { m ->
            add(m.from, m.email, if (m.bulk) 0 else 1)
            // Recipients count only for messages in a Sent folder of the same account.
            if (folders.any { it.accountId == m.accountId && it.path == m.folder && it.role == FolderRole.Sent }) {
                m.to.forEach { r ->
                    val (n, e) = splitAddr(r)
                    add(n, e, 3)
                }
            }
        }
        // Weights add up: two received mails plus one sent-to mail give 1 + 1 + 3 = 5. Addresses
        // seen only in bulk mail stay at 0 and are dropped.
        return count.entries.filter { it.value.second > 0 }.sortedByDescending { it.value.second }
            .map { (e, v) -> Contact(v.first.ifBlank { e }, e, senderColor(e), v.second) }
    }

    /** Checks a Discovered config; without a client this fails in offline mode, other errors come back as friendly MailExceptions. */
    suspend fun verify(d: Discovered, password: String, useOauth: Boolean = false): Result<Verified> = withContext(Dispatchers.IO) {
        val c = client ?: return@withContext Result.failure(MailException("Offline mode"))
        runCatching {
            c.verify(d.imap, d.smtp, password, d.altImapUser, useOauth, d.altImap, d.altSmtp)
        }.recoverCatching { e -> throw MailException(friendly(e)) }
    }

    /** Adds the account or replaces the one with the same address, stores its password
     *  and makes it the default account if none is set yet. */
    suspend fun addAccount(email: String, displayName: String, d: Discovered, imap: ServerConfig, password: String): Account {
        val existing = accounts.firstOrNull { it.email.equals(email, ignoreCase = true) }
        // A re-added address keeps its id, so its stored password and default-account setting stay
        // linked.
        val id = existing?.id ?: UUID.randomUUID().toString().take(12)
        val colors = listOf(Palette.work, Palette.personal, Palette.studio, Palette.swipeSnooze, Palette.sender[2], Palette.sender[0])
        val a = Account(
            id = id, email = email.trim(), displayName = displayName.trim(),
            name = existing?.name ?: d.provider ?: email.substringAfter('@').substringBefore('.').replaceFirstChar { it.uppercase() },
            colorArgb = existing?.colorArgb ?: colors[accounts.size % colors.size].toArgb(),
            imap = imap, smtp = d.smtp, provider = d.provider,
        )
        // Dropping the open connection makes the next one use the new password and settings.
        secrets?.put(id, password); client?.disconnect(id); if (existing != null) accounts[accounts.indexOf(existing)] = a else accounts.add(a)
        if (settings.defaultAccount.isEmpty()) updateSettings { it.copy(defaultAccount = id) }
        persistAccounts(); platform.pushChanged()
        learnSendLimit(id)
        return a
    }

}
