package app.lorlaro.mail.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.toArgb
import app.lorlaro.mail.mail.Discovered
import app.lorlaro.mail.mail.MailClient
import app.lorlaro.mail.mail.MailException
import app.lorlaro.mail.mail.OAuthProvider
import app.lorlaro.mail.mail.OAuthStore
import app.lorlaro.mail.mail.OAuthTokens
import app.lorlaro.mail.mail.OwnAddress
import app.lorlaro.mail.mail.OwnAddresses
import app.lorlaro.mail.mail.Secrets
import app.lorlaro.mail.mail.Verified
import app.lorlaro.mail.mail.friendly
import app.lorlaro.mail.mail.htmlToText
import app.lorlaro.mail.ui.theme.Density
import app.lorlaro.mail.ui.theme.Palette
import app.lorlaro.mail.ui.theme.ThemeMode
import app.lorlaro.mail.ui.theme.UiFont
import com.sun.mail.util.MailConnectException
import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.HashMap
import java.util.UUID
import javax.mail.Flags
import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the app's mail state, exposed as Compose snapshot collections so
 * the UI recomposes on changes.
 *
 * The default Platform is an empty object, so this only compiles while Platform declares no
 * abstract members.
 */
class MailRepo(
    private val db: Db?, private val secrets: Secrets?, private val client: MailClient?,
    private val cacheDir: File?, private val oauth: OAuthStore? = null,
    var platform: Platform = object : Platform {}
) {
    // SupervisorJob keeps one failed child coroutine from cancelling the scope and its other
    // children. Main.immediate runs work at once when the caller is already on the main thread,
    // instead of re-posting it.
    /**
     * SupervisorJob keeps one failed launch from cancelling the others.
     * SupervisorJob keeps one failed background report from cancelling the scope and later
     * launches.
     * SupervisorJob keeps one failed background delete from cancelling the scope and later
     * launches.
     * SupervisorJob keeps one failed launch from cancelling the others in scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Compose state lists, so readers observing them recompose on every change.
     */
    /** Every account. */
    val accounts = mutableStateListOf<Account>()
    val folders = mutableStateListOf<Folder>()
    val messages = mutableStateListOf<Message>()
    val outgoing = mutableStateListOf<Outgoing>()
    // Local copies of outgoing messages, surfaced in the account's Sent folder.
    val sentCopies = mutableStateListOf<app.lorlaro.mail.data.Message>()
    // This is a plain HashMap, not snapshot state, so changing it does not trigger recomposition.
    // Its access is not synchronized.
    // Bodies of the local sent copies.
    private val localBodies = HashMap<String, Body>()
    val signatures = mutableStateListOf<Signature>()
    val templates = mutableStateListOf<Template>()
    val quickReplies = mutableStateListOf<String>()
    val rules = mutableStateListOf<Rule>()
    val vips = mutableStateListOf<String>()
    val recentSearches = mutableStateListOf<String>()

    // Settings are read-only outside this class, so they change only through code inside it.
    var settings by mutableStateOf(MailSettings())
        private set
    var theme by mutableStateOf(ThemeMode.System)
    var density by mutableStateOf(Density.Comfortable)
    var font by mutableStateOf(UiFont.Figtree)
    // Per account: is a sync running?
    val syncing = mutableStateMapOf<String, Boolean>()
    var loaded by mutableStateOf(false)
        private set

    private val syncMutex = Mutex()
    // The Map type is read-only, so updates must assign a new map. @Volatile makes each new
    // reference visible to readers on other threads.
    /** id -> index into [messages], for O(1) lookups. */
    @Volatile private var msgIndex: Map<String, Int> = emptyMap()
    private var phoneBook: List<Contact>? = null
    private val addressSuggestions = mutableStateMapOf<String, List<OwnAddress>>()
    private val findingAddresses = mutableStateMapOf<String, Boolean>()
    // Serializes folder changes.
    private val folderChanges = Mutex()

    // Like localBodies, these maps are plain and unsynchronized, so changes to them are not
    // observed by Compose.
    /** Per-message stash of moved messages, keyed by message id, so undo can restore them without re-walking the store. */
    private val pendingMoveMessages = HashMap<String, PendingMove>()
    private val pendingMoves = HashMap<String, Job>()
    private val rsvps = mutableStateMapOf<String, String>()

    private val memBodies = HashMap<String, Body>()

    // Cached thread mapping, keyed by a data signature.
    private var threadSig = Long.MIN_VALUE
    private var threadMap: Map<String, String> = emptyMap()

    // Background outbox writes, indexed by queued id
    private val outboxWrites = HashMap<String, Job>()
    private val draftJobs = HashMap<String, Job>()
    private val draftErrors = mutableStateMapOf<String, String>()
    // Two SMTP sends must never run at once in this process.
    private val sendMutex = Mutex()
    /**
     * Shown on sends that were cut off mid-attempt. They are not retried, because a retry could
     * deliver the message twice.
     */
    private val uncertainSend =
        "Delivery could not be confirmed. Check Sent or with the recipient before sending again."

    private fun rebuildIndex() {
        // Capacity of twice the row count keeps the map under HashMap's 0.75 load factor, so
        // filling it never resizes.
        val m = HashMap<String, Int>(messages.size * 2)
        messages.forEachIndexed { i, x -> m[x.id] = i }
        msgIndex = m
    }

    fun account(id: String?) = accounts.find { it.id == id }
    /**
     * Falls back to the first account when the default id is unset or gone; null when there are
     * none.
     */
    fun defaultAccount(): Account? = account(settings.defaultAccount) ?: accounts.firstOrNull()
    fun message(id: String): Message? {
        // Trust the index only after verifying the slot actually holds this
        // id: rows may have been renumbered since the last rebuild.
        // Any mismatch takes the O(n) rebuild instead.
        val idx = msgIndex
        val i = idx[id]
        if (i != null) messages.getOrNull(i)?.takeIf { it.id == id }?.let { return it }
        // Same row count and a non-empty index without the id: scan once
        // instead of rebuilding, and rebuild only if the id turns up.
        if (idx.size == messages.size && idx.isNotEmpty() && !idx.containsKey(id)) {
            // The id is missing from a full-sized index, so it was added in place of another row
            // since the last rebuild; the scan costs O(n) once, and the index is rebuilt only when
            // the id is actually present.
            return messages.firstOrNull { it.id == id }?.also { rebuildIndex() }
        }
        rebuildIndex()
        // Rechecks the id after the rebuild, so an unknown id returns null rather than another
        // row.
        return msgIndex[id]?.let { messages.getOrNull(it) }?.takeIf { it.id == id }
    }
    fun foldersOf(accountId: String) = folders.filter { it.accountId == accountId }
    fun folder(accountId: String, role: FolderRole) =
        folders.find { it.accountId == accountId && it.role == role }
    fun inboxPath(accountId: String) =
        folder(accountId, FolderRole.Inbox)?.path ?: "INBOX"

    // Focused inbox: bulk mail is set aside unless the sender is a VIP.
    fun isVip(email: String) = email.isNotEmpty() && vips.any { it.equals(email, true) }
    fun focused(m: Message) = !m.bulk || isVip(m.email)
    /**
     * A null snooze time never counts as snoozed.
     */
    fun isSnoozed(m: Message) = (m.snoozedUntil ?: 0L) > System.currentTimeMillis()

    fun refreshPhoneContacts() { phoneBook = null }

    // --- persistence ---

    /** Restores the stored state off the main thread, then marks the repo loaded. */

    suspend fun load() {
        // Without a database nothing is restored, but the repo is still marked loaded.
        if (db == null) { loaded = true; return }
        val d = withContext(Dispatchers.IO) { LoadedData(db) }
        val fixed = d.acc.map(::repairOx)
        accounts.addAll(fixed); folders.addAll(d.fol); messages.addAll(d.msg)
        outgoing.addAll(d.out); signatures.addAll(d.sig)
        // Only a missing entry seeds defaults; a stored empty list stays empty.
        templates.addAll(d.tpl ?: DefaultTemplates)
        // A fresh install (null) seeds the defaults; a stored list equal to
        // the old defaults is dropped; any other list is kept as-is.
        quickReplies.addAll(
            (d.qr ?: DefaultQuickReplies).takeIf { it != OldDefaultQuickReplies } ?: emptyList())
        rules.addAll(d.rul); vips.addAll(d.vip); recentSearches.addAll(d.rs)
        settings = d.set
        // A malformed stored object is skipped; entries read before a failure stay.
        d.rv?.let { runCatching { val o = JSONObject(it); o.keys().forEach { k -> rsvps[k] = o.getString(k) } } }
        // If the stored copies cannot be read, neither the copies nor their bodies are added, so
        // the two never disagree.
        runCatching { val (ms, bs) = LocalSent.read(d.ls); sentCopies.addAll(ms); localBodies += bs }
        // Persist accounts that repairOx changed.
        if (fixed != d.acc) persistAccounts()
        // An unknown stored name makes valueOf throw, leaving the current value in place.
        d.th?.let { runCatching { theme = ThemeMode.valueOf(it) } }
        d.de?.let { runCatching { density = Density.valueOf(it) } }
        d.fo?.let { runCatching { font = UiFont.valueOf(it) } }
        loaded = true
    }

    /** Fire-and-forget DB writes off the UI thread. */
    private fun io(block: suspend () -> Unit) =
        scope.launch(dbWrites) { block() }
    /** One write at a time, in call order, so an older snapshot never lands after a newer one. */
    private val dbWrites = Dispatchers.IO.limitedParallelism(1)

    /**
     * With no database, changes live only in memory.
     */
    private fun saveKv(k: String, v: String) { db?.let { d -> io { writeKv(d, k, v) } } }
    // --- bindings: writes go to memory first, then persist ---
    fun persistPrefs() {
        saveKv("theme", theme.name); saveKv("density", density.name); saveKv("font", font.name)
    }
    fun updateSettings(f: (MailSettings) -> MailSettings) {
        // The old value is kept so that only changed fields trigger side effects below.
        val old = settings; settings = f(settings)
        saveKv("settings", Json.settings(settings))
        if (old.syncMinutes != settings.syncMinutes || old.wifiOnly != settings.wifiOnly)
            platform.rescheduleSync(settings.syncMinutes, settings.wifiOnly)
        if (old.push != settings.push) platform.pushChanged()
        if (old.phoneContacts != settings.phoneContacts) { phoneBook = null }
    }
    fun saveSignatures() { saveKv("signatures", Json.signatures(signatures.toList())) }
    fun saveTemplates() { saveKv("templates", Json.templates(templates.toList())) }
    fun saveQuickReplies() { saveKv("quickReplies", JSONArray(quickReplies.toList()).toString()) }
    fun saveRules() { saveKv("rules", Json.rules(rules.toList())) }
    fun saveVips() { saveKv("vips", JSONArray(vips.toList()).toString()) }
    /**
     * Queries shorter than 2 characters after trimming are not recorded.
     */
    fun addRecentSearch(q: String) { val t = q.trim(); if (t.length < 2) return
        // Removing first moves a repeated query to the front instead of duplicating it; the list
        // holds at most 8, dropping the oldest.
        recentSearches.remove(t); recentSearches.add(0, t)
        while (recentSearches.size > 8) recentSearches.removeAt(recentSearches.lastIndex)
        saveKv("recentSearches", JSONArray(recentSearches.toList()).toString()) }
    fun clearRecentSearches() { recentSearches.clear(); saveKv("recentSearches", "[]") }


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
    suspend fun addAccount(email: String, displayName: String, d: Discovered, imap: ServerConfig, password: String, smtp: ServerConfig = d.smtp): Account {
        val existing = accounts.firstOrNull { it.email.equals(email, ignoreCase = true) }
        // A re-added address keeps its id, so its stored password and default-account setting stay
        // linked.
        val id = existing?.id ?: UUID.randomUUID().toString().take(12)
        val colors = listOf(Palette.work, Palette.personal, Palette.studio, Palette.swipeSnooze, Palette.sender[2], Palette.sender[0])
        val a = Account(
            id = id, email = email.trim(), displayName = displayName.trim(),
            name = existing?.name ?: d.provider ?: email.substringAfter('@').substringBefore('.').replaceFirstChar { it.uppercase() },
            colorArgb = existing?.colorArgb ?: colors[accounts.size % colors.size].toArgb(),
            imap = imap, smtp = smtp, provider = d.provider,
        ).let { fresh ->
            // A re-added address keeps its aliases, signatures and per-account switches.
            existing?.copy(email = fresh.email, displayName = fresh.displayName, imap = imap, smtp = smtp, provider = d.provider, syncError = null) ?: fresh
        }
        // Dropping the open connection makes the next one use the new password and settings.
        secrets?.put(id, password); client?.disconnect(id); if (existing != null) accounts[accounts.indexOf(existing)] = a else accounts.add(a)
        if (settings.defaultAccount.isEmpty()) updateSettings { it.copy(defaultAccount = id) }
        persistAccounts(); platform.pushChanged()
        learnSendLimit(id)
        return a
    }

    /**
     * Looks up the own addresses of [accountId] on the server and returns
     * the fresh suggestion list (remembered in [addressSuggestions]).
     * Failures become a friendly [MailException].
     */
    suspend fun findAddresses(accountId: String): Result<List<OwnAddress>> {
        val a = account(accountId)
            ?: return Result.failure(MailException("Account removed"))
        val c = client ?: return Result.failure(MailException("Offline"))
        // Both early returns come before this point, so only a started scan sets the flag. The
        // finally block clears it on success, failure or cancellation.
        findingAddresses[accountId] = true
        return try {
            // The server scan runs on the IO dispatcher, and the state maps are written after it
            // returns to the caller's context.
            withContext(Dispatchers.IO) { c.ownAddresses(a, folder(a.id, FolderRole.Sent)?.path, listOf(inboxPath(a.id))) }.let { found ->
                // Re-read: the account may have changed (or been deleted)
                // while the server scan ran.
                val cur = account(accountId) ?: a
                val suggestions = OwnAddresses.suggestions(
                    cur.email, found, cur.identities.map { it.email }.toSet(), cur.notMine.toSet(),
                )
                addressSuggestions[accountId] = suggestions
                Result.success(suggestions)
            }
        } catch (e: Throwable) {
            // Any error, not only MailException, is turned into a failed Result with a friendly
            // message.
            Result.failure(MailException(friendly(e)))
        } finally {
            findingAddresses[accountId] = false
        }
    }

    /** Runs address discovery and adds every address seen in Sent as an
     *  alias; the rest stay as suggestions. Failures are ignored. */
    private suspend fun autoAddIcloudAddresses(accountId: String) {
        // A failed lookup yields null, so nothing is added. Entries not seen in Sent stay in the
        // suggestions.
        findAddresses(accountId).getOrNull()
            ?.filter { it.fromSent }
            ?.forEach { addFoundAddress(accountId, it) }
    }

    /**
     * Adds [f] as an alias unless the account already owns it. Also drops
     * it from the suggestions.
     */
    fun addFoundAddress(accountId: String, f: OwnAddress) {
        val a = account(accountId) ?: return
        if (!a.owns(f.email)) {
            // Adding the address also lifts any earlier dismissal of it.
            updateAccount(
                a.copy(
                    aliases = a.aliases + Identity(a.displayName.ifBlank { f.name }, f.email),
                    notMine = a.notMine - f.email,
                )
            )
        }
        addressSuggestions[accountId] = addressSuggestions[accountId].orEmpty()
            .filterNot { it.email == f.email }
    }

    /** Hides a suggestion (remembered in the account's `notMine` list) and
     *  drops it from the current suggestions. */
    fun dismissFoundAddress(accountId: String, email: String) {
        val a = account(accountId) ?: return
        // notMine entries are stored lowercased, so checking the lowercased form prevents
        // duplicates.
        if (email.lowercase() !in a.notMine) {
            updateAccount(a.copy(notMine = a.notMine + email.lowercase()))
        }
        addressSuggestions[accountId] = addressSuggestions[accountId].orEmpty()
            .filterNot { it.email == email.lowercase() }
    }

    /** Removes an alias and adds the address to the account's `notMine`
     *  list so it is not suggested again. */
    fun removeAlias(accountId: String, email: String) {
        val a = account(accountId) ?: return
        val dropped = a.aliases.filterNot { it.email.equals(email, ignoreCase = true) }
        // Every alias matching regardless of case is removed. distinct() keeps an already
        // dismissed address from being listed twice.
        updateAccount(a.copy(aliases = dropped, notMine = (a.notMine + email.lowercase()).distinct()))
    }

    /** Checks the sender address [from] on the account's SMTP server. A failure is a MailException
     *  with a user-facing message; success carries the server's answer. */
    suspend fun checkSender(accountId: String, from: String): Result<String?> {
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
            if (limit > 0) account(id)?.let { updateAccount(it.copy(maxSend = limit)) }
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
        return verify(Discovered(imap, smtp, a.provider, source = "manual"), secret).fold(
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
        io {
            // Rows of removed accounts go, so a removed account stays removed after a restart.
            val keep = snapshot.map { it.id }.toSet()
            p.accounts().filter { it.id !in keep }.forEach { p.deleteAccount(it.id) }
            snapshot.forEachIndexed { i, a -> p.saveAccount(a, i) }
        }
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
        if (settings.defaultAccount == id) updateSettings { it.copy(defaultAccount = accounts.firstOrNull()?.id ?: "") }
        secrets?.remove(id); oauth?.signOut(id); client?.disconnect(id)
        db?.let { p -> io { p.deleteAccount(id) } }
        persistAccounts(); platform.pushChanged(); platform.mailChanged()
    }

    fun syncInBackground(accountId: String? = null): Job = scope.launch { syncAll(accountId) }


    // This part of the MailRepo class holds the sync-all routine: it syncs each chosen
    // account's folders, applies rules and raises notifications.
    // Members used here but declared elsewhere in the class:
    //   fun account(id: String?): Account?
    //   fun message(id: String): Message?
    //   fun folder(accountId: String, role: FolderRole): Folder?
    //   fun inboxPath(accountId: String): String
    //   private fun markSynced(id: String, err: String?)
    //   private suspend fun syncFolderList(a: Account)
    //   suspend fun syncFolderInner(a: Account, path: String): List<Message>
    //   private fun releaseSnoozed()
    //   private suspend fun applyRules(a: Account, fresh: List<Message>)
    /**
     * Syncs the folder list and the inbox, sent and drafts folders of one
     * account (or of all accounts when [accountId] is null).
     */
    suspend fun syncAll(accountId: String? = null, notify: Boolean = false): Map<String, List<Message>> = syncMutex.withLock {
        val out = HashMap<String, List<Message>>()
        // An unknown id yields an empty map, but snoozed messages are still released.
        val targets = accounts.filter { accountId == null || it.id == accountId }
        for (a in targets) {
            syncing[a.id] = true
            try {
                syncFolderList(a)
                val fresh = syncFolderInner(a, inboxPath(a.id))
                folder(a.id, FolderRole.Sent)?.path?.let {
                    // A Sent folder sharing the inbox path is skipped so it is not synced twice;
                    // its failure leaves the account marked as synced.
                    if (it != inboxPath(a.id)) try {
                        syncFolderInner(a, it)
                    } catch (_: Throwable) { /* non-critical */
                    }
                }
                // Drafts are synced only when enabled in the settings.
                if (settings.syncDrafts) {
                    folder(a.id, FolderRole.Drafts)?.path?.let {
                        if (it != inboxPath(a.id)) try {
                            syncFolderInner(a, it)
                        } catch (_: Throwable) { /* non-critical */
                        }
                    }
                }
                // Rules run after every folder is synced and before notifications, so rule results
                // shape what gets notified.
                applyRules(a, fresh)
                out[a.id] = fresh
                markSynced(a.id, null)
                // iCloud address suggestions are loaded once per account.
                if (a.isIcloud && addressSuggestions[a.id] == null) scope.launch { autoAddIcloudAddresses(a.id) }
                if (notify && a.notify && fresh.isNotEmpty()) {
                    // Messages are looked up again after the rules ran, so only those still unread
                    // and still in the inbox raise a notification.
                    val visible = fresh.mapNotNull { message(it.id) }
                        .filter { it.unread && it.folder == inboxPath(a.id) }
                    if (visible.isNotEmpty()) platform.notifyNew(account(a.id) ?: a, visible)
                }
            } catch (c: CancellationException) {
                // Cancellation is rethrown so it ends the whole run instead of being recorded as
                // this account's sync error.
                throw c
            } catch (t: Throwable) {
                markSynced(a.id, friendly(t))
            } finally {
                // Cleared in finally so the flag never stays set after an error or cancellation.
                syncing[a.id] = false
            }
        }
        // Release snoozed messages and tell the platform that mail changed.
        releaseSnoozed()
        platform.mailChanged()
        out
    }


    private fun markSynced(id: String, err: String?) {
        val a = account(id) ?: return
        // On failure the previous lastSync is kept; a success clears lastError.
        updateAccount(a.copy(lastSync = if (err == null) System.currentTimeMillis() else a.lastSync, syncError = err))
    }

    /** Fetches an account's folder list from the server and replaces the local one. */
    private suspend fun syncFolderList(a: Account) {
        val c = client ?: return
        val list = withContext(Dispatchers.IO) { c.folders(a) }
        // keep the known counts
        val old = foldersOf(a.id).associateBy { it.path }
        // Folders no longer on the server are dropped; new paths keep the listed counts.
        val merged = list.map { f -> old[f.path]?.let { f.copy(unread = it.unread, total = it.total) } ?: f }
        folders.removeAll { it.accountId == a.id }
        folders.addAll(merged)
        db?.let { withContext(Dispatchers.IO) { it.replaceFolders(a.id, merged) } }
    }

    /** Syncs one folder. Returns null on success, otherwise a readable error message
     *  ([friendly]) that is also stored as the account's last error. */
    suspend fun syncFolder(accountId: String, path: String): String? {
        // An unknown account id returns null, the same result as a successful sync.
        val a = account(accountId) ?: return null
        syncing[a.id] = true
        return try {
            // Folder list not loaded yet -> fetch it first
            if (foldersOf(a.id).isEmpty()) syncFolderList(a)
            val fresh = syncFolderInner(a, path)
            // Filters ("rules") run only when the inbox syncs
            if (path == inboxPath(a.id)) applyRules(a, fresh)
            markSynced(a.id, null); null
        } catch (c: CancellationException) {
            // Rethrown before the general catch so coroutine cancellation propagates and is never
            // stored as the account's last error.
            throw c
        } catch (t: Throwable) {
            val s = friendly(t)
            markSynced(a.id, s); s
        } finally {
            // Runs on success, error and cancellation, so the flag never stays set.
            syncing[a.id] = false
        }
    }


  /**
   * Drop local copies of sent messages that the server now reports in their folder.
   * Match by Message-ID, otherwise by subject within a two-minute date window.
   */
  private fun dropLocalCopies(accountId: String, path: String, incoming: List<Message>) {
    val mine = sentCopies.filter { it.accountId == accountId && it.folder == path }
    if (mine.isEmpty()) return
    val ids = incoming.mapNotNull { it.messageId }.toSet()
    val arrived =
        mine.filter { l ->
          if (l.messageId != null && ids.contains(l.messageId)) return@filter true
          incoming.any {
            it.subject.equals(l.subject, ignoreCase = true) &&
                abs(it.date - l.date) <= 120_000
          }
        }
    if (arrived.isEmpty()) return
    // Bodies are dropped before persisting so the saved state omits them too.
    arrived.forEach { localBodies.remove(it.id) }
    sentCopies.removeAll(arrived)
    persistSentCopies()
  }

  /** Persist the locally-sent copies and their bodies. */
  private fun persistSentCopies() {
    saveKv("sentCopies", LocalSent.write(sentCopies.toList(), localBodies))
  }

  /** Sync one folder of an account and return the newly arrived messages. */
  private suspend fun syncFolderInner(a: Account, path: String): List<Message> =
      folderChanges.withLock {
        val c = client ?: return@withLock emptyList()
        if (account(a.id) == null) return@withLock emptyList()
        // Messages waiting on a move are included so that their UIDs still resolve to ids for
        // removal and update.
        val known: Map<Long, Message> =
            (messages.asSequence() + pendingMoveMessages.values.asSequence().map { it.message })
                .filter { it.accountId == a.id && it.folder == path }
                .associateBy { it.uid }
        // Stored UIDVALIDITY of the folder; 0 when there is no database.
        val prev = db?.let { d -> withContext(Dispatchers.IO) { syncValidity(d, a, path) } } ?: 0L
        val r =
            withContext(Dispatchers.IO) { fetchSyncResult(c, a, path, known, prev, this@MailRepo) }
        // The account is checked again after the fetch because it can be removed while the fetch
        // runs. If it is gone, nothing is applied.
        if (account(a.id) == null) return@withLock emptyList()
        // UIDVALIDITY changed since a known previous value: all known UIDs are gone server-side;
        // otherwise only the advertised removals.
        val invalidated = r.uidValidity != prev && prev != 0L
        val removedIds: Set<String> =
            (if (invalidated) known.keys else r.removedUids).mapNotNull { known[it]?.id }.toSet()
        val accountId = a.id
        val incoming = applySyncedMessages(accountId, removedIds, r.upserts)
        // Local sent copies that the server now delivers are dropped.
        if (incoming.isNotEmpty()) dropLocalCopies(accountId, path, incoming)
        // The counts are skipped when the folder is not listed, because fi is -1.
        val fi = folders.indexOfFirst { it.accountId == accountId && it.path == path }
        if (fi >= 0) folders[fi] = folders[fi].copy(unread = r.unread, total = r.total)
        db?.let { d2 -> withContext(Dispatchers.IO) { d2.removeSyncedFolderRows(removedIds, incoming, a, path, r) } }
        // New arrivals, except messages that are mid-move.
        return@withLock incoming.filter { it.uid in r.newUids && it.id !in pendingMoveMessages }
      }

  internal fun applySyncedMessages(
      accountId: String,
      removedIds: Set<String>,
      upserts: List<Message>,
  ): List<Message> {
    if (removedIds.isNotEmpty()) {
      messages.removeAll { it.id in removedIds }
      for (id in removedIds) {
        pendingMoveMessages.remove(id)
        memBodies.remove(id)
        // Gone on the server: dismiss its notice instead of letting it dangle in the shade.
        platform.clearNotice(accountId, id)
      }
    }
    return upserts.map { m ->
      val i = messages.indexOfFirst { it.id == m.id }
      val pendingMessage = pendingMoveMessages[m.id]
      val old = pendingMessage?.message ?: messages.getOrNull(i)
      // snoozedUntil and followUp are local state that the server copy lacks, so they carry over
      // from the previous version.
      val msg = if (old != null) m.copy(snoozedUntil = old.snoozedUntil, followUp = old.followUp) else m
      // A message that is mid-move is updated in the pending map, never put back into messages.
      if (pendingMessage != null) {
        pendingMoveMessages[m.id] = pendingMessage.copy(message = msg)
      } else if (i >= 0) {
        messages[i] = msg
      } else {
        messages.add(msg)
      }
      // Read elsewhere: dismiss its now-stale notice.
      if (old != null && old.unread && !msg.unread) platform.clearNotice(m.accountId, m.id)
      msg
    }
  }


    // Record a locally-saved copy of an outgoing message into the built-in Sent folder.
    internal fun keepSentCopy(a: Account, o: Outgoing, messageId: String, body: Body?) {
        // Without a Sent folder that has a path, nothing is recorded and no sync is started.
        val folder = folder(a.id, FolderRole.Sent) ?: return
        val path = folder.path ?: return
        val id = "local|${o.id}"
        // Removing any earlier copy with the same id first means recording the same outgoing
        // message again replaces its copy instead of duplicating it.
        sentCopies.removeAll { it.id == id }
        // The preview prefers the given body text, collapses whitespace runs to one space and
        // keeps at most 160 characters.
        val msg = Message(
            id = id, accountId = a.id, folder = path, uid = 0,
            from = o.fromName?.takeIf { it.isNotBlank() } ?: a.displayName.ifBlank { a.email },
            email = o.fromEmail ?: a.email,
            to = o.to, cc = o.cc, replyTo = null,
            subject = o.subject,
            preview = (body?.text ?: o.body).replace(Regex("\\s+"), " ").trim().take(160),
            date = System.currentTimeMillis(), unread = false, flagged = false, answered = true,
            attachments = 0, messageId = messageId,
            inReplyTo = o.inReplyTo, references = o.references, bulk = false, size = 0,
        )
        sentCopies.add(msg)
        if (body != null) localBodies[id] = body
        persistSentCopies()
        // Best-effort refresh of the server's Sent folder; failures are ignored.
        scope.launch { runCatching { syncFolderInner(a, path) } }
    }

    // Re-surface snoozed messages whose time has come.
    private fun releaseSnoozed() {
        val now = System.currentTimeMillis()
        // A null snoozedUntil counts as Long.MAX_VALUE, so unsnoozed messages are never due.
        // Filtering into a separate list first keeps replace from changing the list being
        // iterated.
        val due = messages.filter { (it.snoozedUntil ?: Long.MAX_VALUE) <= now }
        due.forEach { replace(it.copy(unread = true /* back as unread */, snoozedUntil = null)) }
    }

    // Apply the first matching enabled rule to each freshly fetched message, re-reading its
    // current state first. A failing action is ignored and the next message is processed.
    private suspend fun applyRules(a: Account, fresh: List<Message>) {
        val active = rules.filter { it.enabled && it.value.isNotBlank() && (it.accountId == null || it.accountId == a.id) }
        if (active.isEmpty()) return
        for (m0 in fresh) {
            // A message no longer present is skipped.
            val m = message(m0.id) ?: continue
            // Only the first matching rule in list order is applied.
            val rule = active.firstOrNull { matches(it, m) } ?: continue
            runCatching { applyRule(rule, m) }
        }
    }

    // A rule matches when its value (case-insensitive substring) appears in the chosen scope.
    // A blank value matches nothing, as applyRules keeps such rules out.
    fun matches(r: Rule, m: Message): Boolean {
        val v = r.value.trim().lowercase()
        if (v.isEmpty()) return false
        return when (r.field) {
            RuleField.From -> (m.from + " " + m.email).lowercase().contains(v)
            RuleField.To -> (m.to + m.cc).joinToString(" ").lowercase().contains(v)
            RuleField.Subject -> m.subject.lowercase().contains(v)
            RuleField.Any -> (m.from + " " + m.email + " " + m.subject).lowercase().contains(v)
        }
    }

    // Execute one rule action against a single message.
    private suspend fun applyRule(r: Rule, m: Message) {
        when (r.action) {
            RuleAction.Read -> setFlagNow(listOf(m), Flags.Flag.SEEN, true)
            RuleAction.Flag -> setFlagNow(listOf(m), Flags.Flag.FLAGGED, true)
            RuleAction.Vip -> addVip(m.email)
            RuleAction.Archive -> moveNow(listOf(m), FolderRole.Archive)
            RuleAction.Trash -> moveNow(listOf(m), FolderRole.Trash)
            // A Move rule without a target does nothing.
            RuleAction.Move -> r.target?.let { moveToPathNow(listOf(m), it) }
        }
    }

    // Run a rule once over the messages already in their account's Inbox.
    // Returns how many matched.
    suspend fun runRuleNow(r: Rule): Int {
        val targets = messages.filter {
            (r.accountId == null || it.accountId == r.accountId) &&
                (it.folder == inboxPath(it.accountId)) && matches(r, it)
        }
        targets.forEach { runCatching { applyRule(r, it) } }
        // This counts matches, including messages whose action failed.
        return targets.size
    }


    fun addVip(email: String) {
        if (email.isNotBlank() && !isVip(email)) { vips.add(email.lowercase()); saveVips() }
    }
    fun removeVip(email: String) { vips.removeAll { it.equals(email, true) }; saveVips() }

    private fun replace(m: Message) {
        val i = messages.indexOfFirst { it.id == m.id }
        val old = if (i >= 0) messages[i] else null
        if (i >= 0) messages[i] = m
        // The database is written even when the id is not in the in-memory list.
        db?.let { io { replaceInDb(it, m) } }
        // A notice is cleared only when a message turns read or newly gains a snooze.
        if (old?.unread == true && !m.unread) platform.clearNotice(m.accountId, m.id)
        if (old != null && old.snoozedUntil == null && m.snoozedUntil != null) platform.clearNotice(m.accountId, m.id)
    }

    fun setSnooze(ids: Collection<String>, until: Long?) {
        ids.mapNotNull { message(it) }.forEach { replace(it.copy(snoozedUntil = until)) }
    }

    fun setFollowUp(ids: Collection<String>, at: Long?) {
        ids.mapNotNull { message(it) }.forEach { replace(it.copy(followUp = at)) }
    }

    // ---- server flags: optimistic, rolled back by replacing with the pre-change copies on failure ----

    // Groups messages by (account, folder) so each server call addresses a single mailbox.
    private fun byFolder(ms: List<Message>) =
        ms.groupBy { it.accountId to it.folder }

    suspend fun setFlagNow(ms: List<Message>, flag: Flags.Flag, value: Boolean) {
        ms.forEach { replace(when (flag) {
            Flags.Flag.SEEN -> it.copy(unread = !value)
            Flags.Flag.FLAGGED -> it.copy(flagged = value)
            else -> it
        }) }
        // Without a client, only the local copies change.
        val c = client ?: return
        byFolder(ms).forEach { (key, batch) ->
            val a = account(key.first) ?: return@forEach
            withContext(Dispatchers.IO) { c.setFlag(a, key.second, batch.map { it.uid }, flag, value) }
        }
    }

    fun setFlag(ids: Collection<String>, flag: Flags.Flag, value: Boolean, onError: (String) -> Unit = { }) {
        // These copies are taken before the optimistic change, so replacing with them on failure
        // restores the prior flags.
        val ms = ids.mapNotNull { id -> message(id) }
        scope.launch {
            try {
                setFlagNow(ms, flag, value)
            } catch (e: Throwable) {
                ms.forEach { replace(it) }
                onError(friendly(e))
            }
        }
    }

    /**
     * INBOX matches in any letter case; every other path must match exactly.
     */
    private fun sameMailbox(left: String, right: String): Boolean =
        left == right || left.equals("INBOX", true) && right.equals("INBOX", true)

    private fun moveTarget(a: Account, from: String, role: FolderRole?, path: String?): String? {
        val dest = when {
            path != null -> path.also {
                // An explicit path must be a known folder of the account unless it is the source
                // or INBOX.
                if (!sameMailbox(from, it) && !it.equals("INBOX", true) && foldersOf(a.id).none { f -> f.path == it })
                    throw MailException("${a.email} has no folder named $it.")
            }
            role != null -> folder(a.id, role)?.path
                ?: when (role) {
                    FolderRole.Archive -> folder(a.id, FolderRole.All)?.path
                    FolderRole.Inbox -> "INBOX"
                    else -> null
                }
                ?: throw MailException("${a.email} has no ${role.name} folder. Pick one in Move instead.")
            else -> throw MailException("Choose a destination folder.")
        }
        // Returns null when the destination is the source mailbox, so the caller can treat the
        // move as a no-op.
        return dest.takeIf { !sameMailbox(from, it) }
    }


    // This part of the MailRepo class holds the folder-change commit, the bulk
    // move helpers and the permanent-delete path.
    // Members used here but declared elsewhere in the class:
    //   fun account(id: String?): Account?
    //   fun message(id: String): Message?
    //   fun folder(accountId: String, role: FolderRole): Folder?
    //   private fun byFolder(ms: List<Message>): Map<Pair<String, String>, List<Message>>
    //   private fun moveTarget(a: Account, from: String, role: FolderRole?, path: String?): String?
    //   class PendingMove
    private suspend fun commitFolderChange(
        group: List<Message>,
        role: FolderRole?,
        path: String?,
        key: String? = null,
        permanent: Boolean = false,
    ) {
        folderChanges.withLock {
            // Re-read each message under the lock, since it may have moved or been removed after
            // the group was built. With a key, only messages still pending under that same key
            // count.
            val current = group.mapNotNull { msg ->
                if (key == null) message(msg.id)
                else pendingMoveMessages[msg.id]?.takeIf { it.key == key }?.message
            }
            // An empty result means there is nothing left to change, so return without error.
            val first = current.firstOrNull() ?: return@withLock
            val a = account(first.accountId) ?: throw MailException("Account removed")
            // The first message's account and folder are used for the whole group, so every
            // message in a group must share them.
            val from = first.folder
            val target = when {
                permanent -> {
                    // Checked again under the lock because the message may have left Trash since
                    // the caller checked.
                    if (folder(a.id, FolderRole.Trash)?.path != from) {
                        throw MailException("Only messages in Trash can be permanently deleted.")
                    }
                    null
                }
                else -> moveTarget(a, from, role, path) ?: return@withLock
            }
            val c = client ?: throw MailException("Offline")
            val currentIds = current.map { it.id }.toSet()
            val uids = current.map { it.uid }
            // The remote commit runs under NonCancellable so it finishes even
            // if the caller is cancelled.
            withContext(NonCancellable) {
                applyFolderChange(currentIds, permanent, c, a, from, uids, target)
            }
        }
    }
    private suspend fun moveNow(ms: List<Message>, role: FolderRole) {
        // Each group takes the lock on its own. If one group fails, later groups are skipped and
        // earlier ones stay committed.
        byFolder(ms).values.forEach { commitFolderChange(it, role, null) }
    }
    private suspend fun moveToPathNow(ms: List<Message>, path: String) {
        byFolder(ms).values.forEach { commitFolderChange(it, null, path) }
    }
    suspend fun deletePermanentlyNow(ids: Collection<String>): Result<Unit> = runCatching {
        val ms = ids.distinct().mapNotNull(::message)
        // Permanent delete is only for messages already in Trash. The check is
        // repeated when each folder group is committed.
        val notTrash = ms.any { msg ->
            folder(msg.accountId, FolderRole.Trash)?.path != msg.folder
        }
        // One message outside Trash fails the whole request before any group is committed.
        if (notTrash) throw MailException("Only messages in Trash can be permanently deleted.")
        byFolder(ms).values.forEach { commitFolderChange(it, null, null, permanent = true) }
    }.recoverCatching {
        // Cancellation stays the failure instead of being turned into a MailException.
        if (it is CancellationException) throw it
        throw MailException(friendly(it))
    }


    /**
     * Move mail with an Undo window. The messages leave the list at once and the move is only
     * committed after a short delay; undoing within that delay puts them back.
     */
    fun moveWithUndo(ids: Collection<String>, role: FolderRole?, path: String? = null, onError: (String) -> Unit = {}): () -> Unit {
        // Duplicate ids collapse to one entry; unknown ids are skipped.
        val all = ids.distinct().mapNotNull { message(it) }
        // Drop groups we can't move, so they stay visible rather than being optimistically yanked
        // from the list and "restored" on undo.
        val grouped = byFolder(all).values.filter { msgs ->
            val first = msgs.first()
            val reachable = try {
                val acct = account(first.accountId) ?: throw MailException("Account removed")
                moveTarget(acct, first.folder, role, path) != null
            } catch (e: MailException) {
                onError(e.friendly())
                false
            }
            reachable
        }
        if (grouped.isEmpty()) return {}
        // Removed optimistically and only committed after the undo window. With no session we
        // can't move anything, so report it and touch nothing.
        if (client == null) {
            onError("Offline")
            return {}
        }
        // Tags this batch, so pending entries from different moves of the same message can be told
        // apart.
        val key = UUID.randomUUID().toString()
        val messages = grouped.flatten().associateBy { it.id }
        messages.forEach { (id, m) -> pendingMoveMessages[id] = PendingMove(key, m) }
        this.messages.removeAll { it.id in messages }

        val job = scope.launch {
            try {
                delay(4200L)
                // Dropped before committing, so an undo arriving during the commit cannot cancel
                // it halfway.
                pendingMoves.remove(key)
                grouped.forEach {
                    // Cancellation is rethrown so undo still stops the job; any other failure is
                    // reported per folder group and the remaining groups are still tried.
                    try { commitFolderChange(it, role, path, key) } catch (e: CancellationException) { throw e } catch (e: Exception) { onError(e.friendly()) }
                }
            } finally {
                pendingMoves.remove(key)
                restorePendingMoves(messages, this@MailRepo, key)
            }
        }
        pendingMoves[key] = job
        return {
            // Undo is a no-op once the window has passed or after a first undo, since the key is
            // already gone from pendingMoves and remove returns null.
            pendingMoves.remove(key)?.run { cancel(); restorePendingMoves(messages, this@MailRepo, key) }
        }
    }

    /** Unread messages for a feed scope (null account/folder = no constraint). */
    fun unreadIn(accountId: String?, path: String?): List<Message> = messages.filter {
        it.unread &&
            (accountId == null || it.accountId == accountId) &&
            (path == null || it.folder == path)
    }

    /** Marks the given messages read in the background, reporting failures to [onError]. */
    fun markAllRead(ids: Collection<String>, onError: (String) -> Unit = {}) {
        val msgs = ids.mapNotNull { message(it) }.filter { it.unread }
        if (msgs.isEmpty()) return
        scope.launch {
            try { markAllReadNow(msgs) } catch (e: Throwable) { onError(e.friendly()) }
        }
    }

    // Sets the SEEN flag on the unread ones; errors propagate to the caller.
    suspend fun markAllReadNow(ms: List<Message>) {
        // Filters again because callers can use this directly, bypassing markAllRead.
        val unread = ms.filter { it.unread }
        if (unread.isEmpty()) return
        setFlagNow(unread, Flags.Flag.SEEN, true)
    }


    // failures come back as a MailException carrying a readable message
    suspend fun markReadNow(id: String): Result<Unit> = runCatching {
        message(id)?.let { setFlagNow(listOf(it), Flags.Flag.SEEN, true) }
        // This runs even when the id matches no message.
        platform.mailChanged()
    }.recoverCatching { throw MailException(it.friendly()) }

    suspend fun archiveNow(id: String): Result<Unit> = runCatching {
        // The trailing Unit keeps the result Result<Unit>; an unknown id succeeds doing nothing.
        message(id)?.let { moveNow(listOf(it), FolderRole.Archive) }; Unit
    }.recoverCatching { throw MailException(it.friendly()) }

    suspend fun trashNow(id: String): Result<Unit> = runCatching {
        message(id)?.let { moveNow(listOf(it), FolderRole.Trash) }; Unit
    }.recoverCatching { throw MailException(it.friendly()) }

    /**
     * Returns the queued reply's id, or null when the message or its account is unknown.
     */
    fun quickReply(id: String, text: String): String? {
        val m = message(id) ?: return null
        val a = account(m.accountId) ?: return null
        // reply as the identity they actually wrote to
        val me = replyIdentity(a, m)
        val greet = if (settings.replyGreeting)
            Greeting.line(settings.greeting, m.from, m.replyTo?.let { splitAddr(it).second } ?: m.email)
        else null
        // "Re: " is added only when the subject doesn't already start with re: in any case. refs
        // is null when both references and message id are absent. from is set only when the
        // identity differs from the account address.
        val o = Outgoing(
            id = UUID.randomUUID().toString(), accountId = a.id,
            to = listOf(m.replyTo?.takeIf { it.isNotBlank() } ?: if (m.from.isBlank()) m.email else "${m.from} <${m.email}>"), cc = emptyList(),
            bcc = if (settings.bccSelf) listOf(me.email) else emptyList(),
            subject = if (m.subject.trim().lowercase().startsWith("re:")) m.subject else "Re: ${m.subject}",
            body = listOfNotNull(greet, text.trim()).joinToString("\n\n"),
            quoted = if (settings.quoteReply && m.preview.isNotBlank())
                "On ${DateFormat.getDateTimeInstance().format(Date(m.date))}, ${m.from.ifBlank { m.email }} wrote:\n> ${m.preview}"
            else null,
            signatureId = a.sigFor(me.email, true)?.takeIf { id -> signatures.any { it.id == id } },
            inReplyTo = m.messageId,
            references = listOfNotNull(m.references, m.messageId).joinToString(" ").takeIf { it.isNotBlank() },
            replyToId = m.id,
            fromEmail = me.email.takeIf { !it.equals(a.email, ignoreCase = true) },
            fromName = me.name,
        )
        // undoSend is converted from seconds to milliseconds, so 5 gives a 5000 ms delay.
        queue(o, settings.undoSend * 1000L)
        if (m.unread) setFlag(listOf(m.id), Flags.Flag.SEEN, true)
        return o.id
    }

    fun replyIdentity(a: Account, m: Message): Identity {
        val rcpt = (m.to + m.cc).map { splitAddr(it).second.lowercase() }
        // Picks the first identity whose address is in To or Cc, ignoring case; otherwise the
        // account's first identity, and first() throws if the account has none.
        return a.identities.firstOrNull { it.email.lowercase() in rcpt } ?: a.identities.first()
    }

    // --- Spam ------------------------------------------------------
    /** Report as spam: tell the server about each source folder's messages in the background, then move them
     *  to Junk. Returns an undo. */
    fun reportSpam(ids: Collection<String>, onError: (String) -> Unit = {}): () -> Unit {
        // Ids with no known message are skipped for the server report but still passed to the
        // move.
        val ms = ids.mapNotNull { message(it) }
        client?.let { c ->
            scope.launch {
                byFolder(ms).forEach { (key, group) ->
                    val a = account(key.first) ?: return@forEach
                    // Failures are dropped per folder, so one failing folder does not stop the
                    // rest or the local move.
                    runCatching { withContext(Dispatchers.IO) { c.markJunk(a, key.second, group.map { it.uid }, true) } }
                }
            }
        }
        // The move and its undo happen now, without waiting for the background server reports.
        return moveWithUndo(ids, FolderRole.Junk, onError = onError)
    }
    /** Not spam: tell the server about each source folder's messages in the background, then move them
     *  to Inbox. Returns an undo. */
    fun notSpam(ids: Collection<String>, onError: (String) -> Unit = {}): () -> Unit {
        val ms = ids.mapNotNull { message(it) }
        client?.let { c ->
            scope.launch {
                byFolder(ms).forEach { (key, group) ->
                    val a = account(key.first) ?: return@forEach
                    runCatching { withContext(Dispatchers.IO) { c.markJunk(a, key.second, group.map { it.uid }, false) } }
                }
            }
        }
        return moveWithUndo(ids, FolderRole.Inbox, onError = onError)
    }
    // --- Block senders --------
    fun isBlocked(email: String): Boolean = email.isNotBlank() && rules.any { it.enabled && it.blocked && it.value.equals(email, ignoreCase = true) }
    /** Block: add a block rule that trashes mail from this sender (if absent) and run it right away.
     *  Returns the count from runRuleNow. */
    suspend fun block(email: String, accountId: String? = null): Int {
        // Blank input returns 0 and adds no rule.
        val e = email.trim().lowercase(); if (e.isEmpty()) return 0
        if (!isBlocked(e)) {
            rules.add(Rule(UUID.randomUUID().toString().take(8), "Blocked: $e", true, accountId, RuleField.From, e, RuleAction.Trash, blocked = true))
            saveRules()
        }
        // Runs the matching block rule whether it was just added or already present.
        return runRuleNow(rules.first { it.blocked && it.value == e })
    }
    fun unblock(email: String) { rules.removeAll { it.blocked && it.value.equals(email, ignoreCase = true) }; saveRules() }

    /** Export a message as an .eml file in the cache's export folder. Failures carry a readable MailException. */
    suspend fun exportEml(m: Message): Result<File> {
        val a = account(m.accountId) ?: return Result.failure(MailException("Account removed"))
        val c = client ?: return Result.failure(MailException("Offline"))
        val dir = cacheDir?.let { File(it, "export") } ?: return Result.failure(MailException("No storage"))
        // Runs of path, reserved or line-break characters become one space, e.g. "Q3: plan/draft"
        // gives "Q3  plan draft.eml". A blank subject falls back to "message".
        val safe = m.subject.replace(Regex("[\\\\/:*?\"<>|\\r\\n]+"), " ").trim().take(60).ifBlank { "message" }
        val name = "$safe.eml"
        return runCatching { withContext(Dispatchers.IO) { c.saveRaw(a, m, File(dir, name)) } }
            .recoverCatching { throw MailException(friendly(it)) }
    }

    /** Idles on the account's inbox on the IO dispatcher. False when there is no client. */
    suspend fun idleInbox(a: Account, active: () -> Boolean, onChange: () -> Unit): Boolean {
        val c = client ?: return false
        return withContext(Dispatchers.IO) { c.idle(a, inboxPath(a.id), active, onChange) }
    }
    fun stopIdle(id: String) { client?.stopIdle(id) }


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
                colorArgb = palette[accounts.size % palette.size].toArgb(), imap = entry.imap, smtp = entry.smtp,
            )
            // Imported server settings and auth kind override an existing account. A blank display
            // name keeps the old one, and aliases are merged with the account's own address
            // removed.
            val a = account.copy(
                displayName = entry.displayName.trim().ifBlank { existing?.displayName ?: "" },
                imap = entry.imap, smtp = entry.smtp,
                auth = if (entry.oauth) AuthKind.OAuth else AuthKind.Password,
                oauthProvider = oauthProv ?: existing?.oauthProvider,
                aliases = ((existing?.aliases ?: emptyList()) + entry.aliases)
                    .distinctBy { it.email.lowercase() }
                    .filter { !it.email.equals(entry.email, true) },
                syncError = if (hasCred) null else if (entry.oauth) "Added from a transfer code. Tap Sign in again to connect." else "Added from a transfer code. Enter the password to start syncing.",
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
        return runCatching<Unit> { withContext(Dispatchers.IO) { c.saveSettingsCopy(a, backup(passphrase)) } }
            // Record the copy only on success.
            .onSuccess { updateSettings { s -> settingsWithMailboxCopy(a, s) } }
            .recoverCatching { throw MailException(it.friendly()) }
    }

    /**
     * A missing client fails with "Offline". Other errors are rethrown as MailException with a
     * friendly message.
     */
    suspend fun loadMailboxCopy(a: Account): Result<Pair<String, Long>?> =
        client?.let { c ->
            runCatching { withContext(Dispatchers.IO) { c.loadSettingsCopy(a) } }
                .recoverCatching { throw MailException(it.friendly()) }
        } ?: Result.failure(MailException("Offline"))

    suspend fun deleteMailboxCopy(accountId: String): Result<Unit> {
        val account = account(accountId)
            ?: return Result.failure(MailException("Account removed"))
        val c = client ?: return Result.failure(MailException("Offline"))
        return runCatching { withContext(Dispatchers.IO) { c.deleteSettingsCopy(account) } }
            .onSuccess { updateSettings { settingsWithoutMailboxCopy(it) } }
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
                restored.copy(syncError = null)
            } else {
                needSignIn += restored.email
                restored.copy(
                    syncError = when {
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
            c.settings.copy(defaultAccount = keepDefault ?: restoredDefault ?: accounts.firstOrNull()?.id ?: "")
        }
        // An unknown enum name throws inside runCatching, leaving that preference unchanged.
        c.prefs["theme"]?.let { runCatching { theme = ThemeMode.valueOf(it) } }
        c.prefs["density"]?.let { runCatching { density = Density.valueOf(it) } }
        c.prefs["font"]?.let { runCatching { font = UiFont.valueOf(it) } }
        persistPrefs()
        persistAccounts()
        saveSignatures(); saveTemplates(); saveQuickReplies(); saveRules(); saveVips()
        platform.pushChanged()
        return RestoreResult(c.accounts.size, needSignIn)
    }


    fun rsvp(m: Message, invite: Invite, answer: Rsvp): Result<Unit> {
        val acct = account(m.accountId) ?: return Result.failure(MailException("Account removed"))
        if (!invite.canReply) return Result.failure(MailException("This invite doesn't ask for a reply."))
        // Prefer the identity listed on the invite, so the reply comes from the invited address.
        val mine = acct.identities.firstOrNull { invite.statusOf(it.email) != null } ?: replyIdentity(acct, m)
        val who = mine.name.ifBlank { mine.email }
        queue(
            Outgoing(
                id = UUID.randomUUID().toString(),
                accountId = acct.id,
                to = listOf(
                    invite.organizerName.takeIf { it.isNotBlank() }
                        ?.let { "$it <${invite.organizerEmail}>" } ?: invite.organizerEmail
                ),
                cc = emptyList(),
                bcc = emptyList(),
                subject = "${answer.verb}: ${invite.summary.ifBlank { m.subject }}",
                body = "$who has ${answer.verb.lowercase()} this invitation.",
                inReplyTo = m.messageId,
                references = listOfNotNull(m.references, m.messageId).joinToString(" ").ifBlank { null },
                fromEmail = mine.email.takeIf { !it.equals(acct.email, ignoreCase = true) },
                fromName = mine.name,
                calendar = invite.reply(mine, answer),
                calendarMethod = "REPLY",
            ),
            0L,
        )
        // The key includes the sequence, so a reissued invite with a higher sequence has no stored
        // answer.
        rsvps["${invite.uid}|${invite.sequence}"] = answer.name
        // The whole map is saved each time, so storage always holds every answer.
        saveKv("rsvps", JSONObject(rsvps.toMap()).toString())
        return Result.success(Unit)
    }

    fun rsvpOf(invite: Invite): Rsvp? =
        rsvps["${invite.uid}|${invite.sequence}"]?.let { runCatching { Rsvp.valueOf(it) }.getOrNull() }

    /** Creates a folder on the server, then refreshes the account's folder list. */
    suspend fun createFolder(accountId: String, name: String): Result<String> {
        val acct = account(accountId) ?: return Result.failure(MailException("No account"))
        val c = client ?: return Result.failure(MailException("Offline"))
        return runCatching {
            withContext(Dispatchers.IO) { c.createFolder(acct, name) }.also {
                // If the folder list refresh throws, the call fails even though the folder was
                // created.
                syncFolderList(acct)
            }
        }.recoverCatching { throw MailException(friendly(it)) }
    }

    fun seedBody(id: String, b: Body) {
        memBodies[id] = b
    }

    /** Body already on this device, from memory or disk. */
    fun cachedBody(id: String): Body? = memBodies[id] ?: db?.body(id)

    /** Body held in memory, local messages first. */
    fun memBody(id: String): Body? = localBodies[id] ?: memBodies[id]

    /**
     * The whole mailbox grouped into threads; recomputed only when the set of included
     * messages changes.
     */
    fun threadIds(): Map<String, String> {
        // Messages in Trash and Drafts folders are left out.
        val excluded = folders
            .filter { it.role == FolderRole.Trash || it.role == FolderRole.Drafts }
            .map { it.accountId to it.path }
            .toSet()

        // A cheap signature of the included messages decides whether the cached map is still valid.
        var sig = 0L
        var n = 0
        messages.forEach {
            // Kotlin binds infix `to` tighter than `!in`, so this tests the (account, folder)
            // pair; the empty check skips building pairs when nothing is excluded.
            if (excluded.isEmpty() || it.accountId to it.folder !in excluded) {
                sig = sig * 31 + it.id.hashCode()
                n++
            }
        }
        sentCopies.forEach { sig = sig * 31 + it.id.hashCode(); n++ }
        // Mixing in the count separates lists whose hashes fold to the same value. An empty
        // mailbox gives 0, matching the initial threadSig, and returns the initial empty map.
        sig = sig * 31 + n
        if (sig == threadSig) return threadMap

        val all = ArrayList<Message>(n)
        // This filter must match the signature loop above, or the cached map would be keyed to a
        // different message set.
        for (m in messages) if (excluded.isEmpty() || m.accountId to m.folder !in excluded) all.add(m)
        all.addAll(sentCopies)
        threadMap = Threads.group(all)
        threadSig = sig
        return threadMap
    }


    /**
     * Lookup order is localBodies, memBodies, db, then network; any hit returns without contacting
     * the server.
     */
    suspend fun body(m: Message): Result<Body> = localBodies[m.id]?.let { Result.success(it) }
        ?: memBodies[m.id]?.let { Result.success(it) }
        ?: withContext(Dispatchers.IO) { db?.body(m.id) }
            ?.let { Result.success(it) }
        ?: run {
            // Account is checked before client, so a removed account reports that even when
            // offline.
            val acct = account(m.accountId)
                ?: return Result.failure(MailException("Account removed"))
            val c = client ?: return Result.failure(MailException("Offline"))
            runCatching {
                withContext(Dispatchers.IO) {
                    c.body(acct, m).also {
                        // Caching in memory and db lets the next call skip the network.
                        memBodies[m.id] = it
                        db?.saveBody(m.id, it)
                    }
                }
            }.recoverCatching { throw MailException(friendly(it)) }
        }.onSuccess { b ->
            // Fill in a missing preview from the freshly fetched body.
            if (m.preview.isEmpty()) {
                val text = b.text ?: b.html?.let { htmlToText(it) }.orEmpty()
                // Whitespace runs collapse to one space, e.g. "Hi\n\n  there" becomes "Hi there",
                // capped at 300 chars.
                val p = text.replace(Regex("\\s+"), " ").trim().take(300)
                // Re-reads by id rather than copying m; skipped if the message no longer exists.
                message(m.id)?.let { replace(it.copy(preview = p, attachments = b.attachments.size)) }
            }
        }

    suspend fun attachment(m: Message, info: AttachmentInfo): Result<File> {
        val acct = account(m.accountId)
            ?: return Result.failure(MailException("Account removed"))
        val c = client ?: return Result.failure(MailException("Offline"))
        return runCatching { withContext(Dispatchers.IO) { c.attachment(acct, m, info) } }
            .recoverCatching { throw MailException(friendly(it)) }
    }

    suspend fun rawSource(m: Message): Result<String> {
        val acct = account(m.accountId)
            ?: return Result.failure(MailException("Account removed"))
        val c = client ?: return Result.failure(MailException("Offline"))
        return runCatching { withContext(Dispatchers.IO) { c.source(acct, m) } }
            .recoverCatching { throw MailException(friendly(it)) }
    }


    /** Search the server folders of one account (or of all accounts when [accountId] is null)
     *  and merge any messages you don't already have. Returns the number of new messages. */
    suspend fun searchServer(accountId: String?, q: String): Result<Int> {
        val c = client ?: return Result.failure(MailException("Offline"))
        // Searches probe several folders per account. Each folder is guarded — cancellation must
        // propagate, any other failure is remembered (and reported only when no folder succeeded) —
        // and the merge runs under the folderChanges lock.
        var added = 0
        var firstFailure: Throwable? = null
        var ranAny = false
        for (a in accounts.filter { accountId == null || it.id == accountId }) {
            // Search the whole mailbox server-side (Gmail's [Gmail]/All Mail) when the
            // provider exposes one. Plain servers fall back to inbox + archive + sent.
            val toSearch = folder(a.id, FolderRole.All)?.path?.let { listOf(it) }
                ?: listOfNotNull(inboxPath(a.id), folder(a.id, FolderRole.Archive)?.path, folder(a.id, FolderRole.Sent)?.path).distinct()
            // The lock is held across the network search, so each folder's search-and-merge is
            // serialized with other folder changes.
            for (path in toSearch) folderChanges.withLock {
                try {
                    val hits = withContext(Dispatchers.IO) { c.search(a, path, q) }
                    // The account was removed while the search ran.
                    if (account(a.id) == null) return@withLock
                    // Set only after the account check, so folders of a removed account count as
                    // neither success nor failure.
                    ranAny = true
                    // Hits already in the list, or mid-move awaiting server confirmation, are
                    // skipped so a moved message doesn't reappear in its old folder.
                    val fresh = hits.filter { message(it.id) == null && !pendingMoveMessages.containsKey(it.id) }
                    messages.addAll(fresh)
                    added += fresh.size
                    db?.let { d -> withContext(Dispatchers.IO) { d.upsertMessages(fresh) } }
                } catch (e: Throwable) {
                    // Kotlin's CancellationException is this same class, so rethrowing keeps
                    // coroutine cancellation working even though every other Throwable is caught
                    // and held.
                    if (e is CancellationException) throw e
                    if (firstFailure == null) firstFailure = e
                }
            }
        }
        val failure = firstFailure
        // Any folder that succeeded makes the whole search succeed with a partial count; with no
        // matching accounts or folders this returns success(0).
        return if (!ranAny && failure != null) Result.failure(MailException(failure.friendly()))
        else Result.success(added)
    }

    // ---- storage ----

    fun fromSenderInInbox(email: String): List<Message> {
        // Inbox mail from this sender, newest first, snoozed mail left out.
        val inboxes = accounts.associate { it.id to inboxPath(it.id) }
        // Addresses match case-insensitively, and a message must sit in its own account's inbox
        // path.
        return messages
            .filter { it.email.equals(email, true) && inboxes[it.accountId] == it.folder && !isSnoozed(it) }
            .sortedByDescending { it.date }
    }

    /** On-device storage used by the mail cache + fetched attachments. */
    fun storageBytes(): Long {
        val dbBytes = db?.bodyBytes() ?: 0L
        val fileBytes = cacheDir?.let { dir ->
            File(dir, ATTACHMENT_CACHE_DIR).walkBottomUp()
                .filter { it.isFile }
                .sumOf { it.length() }
        } ?: 0L
        return dbBytes + fileBytes
    }

    /** Clear the on-device mail cache + fetched attachments. */
    fun clearCache() {
        db?.let { d -> io { d.clearBodies() } }
        cacheDir?.let { dir -> io { File(dir, ATTACHMENT_CACHE_DIR).deleteRecursively() } }
    }



  // ── Sign-in (OAuth) ──────────────────────────────────────────────────────

  /** True when this build has credentials for [p] and can sign in. */
  fun oauthConfigured(p: OAuthProvider): Boolean = oauth?.configured(p) ?: false

  fun oauthClientId(p: OAuthProvider): String = oauth?.clientId(p).orEmpty()

  fun setOauthClientId(p: OAuthProvider, value: String) {
    oauth?.setClientId(p, value)
  }

  /** True when sign-in tokens are stored for this id. */
  fun hasSignIn(id: String): Boolean = oauth?.tokens(id) != null

  /** Where to send OAuth-authenticated mail once the email address is known. */
  fun oauthServers(p: OAuthProvider, email: String): Discovered {
    val addr = email.trim()
    return when (p) {
      OAuthProvider.Google -> Discovered(
        imap = ServerConfig("imap.gmail.com", 993, Security.SSL, addr),
        smtp = ServerConfig("smtp.gmail.com", 465, Security.SSL, addr),
        provider = "Gmail",
        source = "Google sign-in",
      )
      OAuthProvider.Microsoft -> {
        // An address without '@' yields "", which counts as non-consumer and gets the
        // smtp.office365.com server.
        val consumer = addr.substringAfter('@', "").lowercase() in
          setOf(
            "outlook.com", "hotmail.com", "live.com", "msn.com", "outlook.co.uk",
            "hotmail.co.uk", "live.ca", "live.co.uk", "hotmail.fr", "live.fr", "outlook.de", "hotmail.de",
          )
        Discovered(
          imap = ServerConfig("outlook.office365.com", 993, Security.SSL, addr),
          smtp = ServerConfig(
            if (consumer) "smtp-mail.outlook.com" else "smtp.office365.com",
            587, Security.STARTTLS, addr,
          ),
          provider = "Outlook.com / Microsoft 365",
          source = "Microsoft sign-in",
        )
      }
    }
  }

  /**
   * Create (or refresh the tokens of) a signed-in account.
   */
  suspend fun signInWithOAuth(
    p: OAuthProvider,
    tokens: OAuthTokens,
    email: String,
    displayName: String,
    accountId: String? = null,
  ): Result<Account> {
    val store = oauth ?: return Result.failure(MailException("Sign-in is not available in this build."))
    val client = this.client ?: return Result.failure(MailException("Sign-in needs the mail client, which isn't running."))
    // Re-auth keeps the address of the stored account; the given address is only used for new accounts.
    val addr = (accountId?.let { account(it)?.email } ?: email).trim()
    if (!addr.contains('@')) return Result.failure(MailException("Lorlaro couldn't read the address from the sign-in. Please try again."))
    val discovered = oauthServers(p, addr)
    // Verify the tokens against the discovered servers before saving anything.
    withContext(Dispatchers.IO) { runCatching { client.verify(discovered.imap, discovered.smtp, tokens.access, null, oauth = true) } }
      .onFailure { return Result.failure(MailException(friendly(it))) }

    val existing = accountId?.let { account(it) }
    // New ids are the first 12 characters of a random UUID string, hyphen included.
    val id = existing?.id ?: UUID.randomUUID().toString().take(12)
    store.save(id, tokens)
    // Closes any session opened with the old tokens, after the new ones are saved.
    client.disconnect(id) // a fresh token → open a new session on next use
    // Colors cycle by account count. With 6 colors, the seventh account (size 6) reuses the first.
    val colors = listOf(Palette.work, Palette.personal, Palette.studio, Palette.swipeSnooze, Palette.sender[2], Palette.sender[0])
    val acct = Account(
      id, addr, existing?.displayName ?: displayName.trim(),
      existing?.name ?: discovered.provider ?: "Mail",
      existing?.colorArgb ?: colors[accounts.size % colors.size].toArgb(),
      discovered.imap, discovered.smtp, discovered.provider,
      AuthKind.OAuth, p.id,
      existing?.includeInAll ?: true, existing?.notify ?: true,
      existing?.saveSent ?: true,
      existing?.sigNew ?: null, existing?.sigReply ?: null,
      existing?.lastSync ?: 0L,
    )
    // Re-auth replaces the account in place, so list order is unchanged.
    if (existing != null) accounts[accounts.indexOf(existing)] = acct else accounts.add(acct)
    // The first signed-in account becomes the default when none is set.
    if (settings.defaultAccount.isEmpty()) updateSettings { it.copy(defaultAccount = id) }
    persistAccounts()
    return Result.success(acct)
  }

  // ── Outgoing queue ──────────────────────────────────────────────────────
  //
  // Outgoing mail is mirrored to the database so it survives an app restart.

  /** Create or edit a draft WITHOUT touching its queue state. Refuses to modify an entry
   *  that is already sending, and ignores saves for a queued entry that has since been resolved. */
  fun saveDraft(o: Outgoing) {
    val current = outgoing.firstOrNull { it.id == o.id }
    if (current?.state == OutState.Sending) return
    if (o.state == OutState.Queued && current == null) return // already sent or cancelled elsewhere
    putOutgoing(o)
    if (o.state == OutState.Draft) scheduleDraftUpload(o.id)
  }

  private fun putOutgoing(o: Outgoing) {
    val i = outgoing.indexOfFirst { it.id == o.id }
    // Only the stored copy carries the new updatedAt, and that same copy is written to the
    // database.
    val stored = o.copy(updated = System.currentTimeMillis())
    if (i >= 0) outgoing[i] = stored else outgoing.add(stored)
    db?.let { d -> writeOutbox(o.id) { d.saveOutgoing(stored) } }
  }

  fun deleteOutgoing(id: String) {
    // A message that is being sent can't be deleted.
    if (outgoing.any { it.id == id && it.state == OutState.Sending }) return
    // Also remove the server copy of a synced draft.
    outgoing.firstOrNull { it.id == id }?.let { deleteRemoteDraft(it) }
    outgoing.removeAll { it.id == id }
    platform.cancelSend(id)
    db?.let { d -> writeOutbox(id) { d.deleteOutgoing(id) } }
  }

  /**
   * Writes for one id run one at a time in call order. Each new write cancels and waits for the
   * previous one, so the latest save or delete is the last to reach the database.
   */
  private fun writeOutbox(id: String, write: () -> Unit) {
    val previous = outboxWrites[id]
    // Started lazily so the job is stored in outboxWrites before it can run, and the next call for
    // this id always finds it as "previous".
    val job = scope.launch(start = CoroutineStart.LAZY) {
      previous?.cancelAndJoin()
      write()
    }
    outboxWrites[id] = job
    job.start()
  }

  // Server-side drafts: uploads are debounced, and a newer edit cancels the pending upload.
  private fun scheduleDraftUpload(id: String) {
    if (!settings.syncDrafts || client == null) return
    // A newer edit restarts the 2.5 s wait. Only the last edit of a burst is uploaded.
    draftJobs.remove(id)?.cancel()
    draftJobs[id] = scope.launch {
      delay(2500) // quiet period — one upload per pause in typing
      // The job drops itself from draftJobs before uploading, so an edit made during the upload
      // schedules a new one without cancelling this upload.
      draftJobs.remove(id)
      uploadDraft(id)
    }
  }


    /** Give a local draft a Message-ID if it has none, persist it, and
     *  upload it to the account's Drafts folder on IO. Failures are recorded in draftErrors. */
    suspend fun uploadDraft(id: String): Result<Unit> {
        // An unknown id or a draft that has already left the Draft state is a no-op and reports
        // success, not failure.
        val o = outgoing.firstOrNull { it.id == id } ?: return Result.success(Unit)
        if (o.state != OutState.Draft) return Result.success(Unit)
        val acct = account(o.accountId) ?: return Result.failure(MailException("Account removed"))
        val c = client ?: return Result.failure(MailException("Offline"))
        val draftsPath = folder(acct.id, FolderRole.Drafts)?.path
            ?: return Result.failure(MailException("${acct.email} has no Drafts folder"))
        val sig = signatures.firstOrNull { it.id == o.signatureId }

        // Reuse the Message-ID from a prior upload, or mint one from the sender address.
        val mid = o.draftMessageId ?: DraftLink.newId(o.fromEmail ?: acct.email)
        // Persist the minted Message-ID before uploading, so a retry or a later deleteRemoteDraft
        // targets the same server copy instead of minting a new id. Here o still holds the old
        // value, which is why mid is passed on separately.
        if (o.draftMessageId == null) {
            putOutgoing(o.copy(draftMessageId = mid))
        }

        val result = runCatching {
            withContext(Dispatchers.IO) {
                uploadDraftImpl(o = o, sig = sig, repo = this@MailRepo, c = c, acct = acct, mid = mid, draftsPath = draftsPath)
            }
        }
        result.exceptionOrNull()?.let { e -> draftErrors[id] = friendly(e) }
        return result
    }

    /** Best-effort: deletes this draft's server copy from the account's Drafts
     *  folder in the background. */
    internal fun deleteRemoteDraft(o: Outgoing) {
        val mid = o.draftMessageId ?: return
        val acct = account(o.accountId) ?: return
        val c = client ?: return
        val path = folder(acct.id, FolderRole.Drafts)?.path ?: return
        scope.launch {
            // Failures are swallowed; the server copy may remain.
            runCatching { dropServerDraft(c, acct, path, mid) }
        }
    }

    /** Message-IDs of the local drafts, used to recognise a server draft copy. */
    fun localDraftIds(): List<String?> =
        outgoing.filter { it.state == OutState.Draft }.map { it.draftMessageId }

    /**
     * The list may hold nulls for drafts not yet uploaded.
     */
    fun isDraftCopy(m: Message): Boolean = DraftLink.isLocalCopy(m.messageId, localDraftIds().filterNotNull())

    /** True for messages in the account's Drafts folder. */
    fun isDraftMessage(m: Message): Boolean = folders.any {
        // Matching the account as well as the path keeps a same-named Drafts path in another
        // account from counting.
        it.accountId == m.accountId && it.path == m.folder && it.role == FolderRole.Drafts
    }


  /** Turn a server draft into a local outgoing draft, downloading its attachments.
   *  Attachments that fail to download are left out. */
  suspend fun importDraft(m: Message): Result<Outgoing> = runCatching<Outgoing> {
    val a = account(m.accountId) ?: throw MailException("Account removed")
    // Reuse a local mail that is already linked to this server draft.
    outgoing.firstOrNull {
      // A null normalized id matches nothing, so a local mail with no draft link is never reused,
      // even when the server id also normalizes to null.
      it.accountId == a.id && DraftLink.norm(it.draftMessageId) != null &&
        DraftLink.norm(it.draftMessageId) == DraftLink.norm(m.messageId)
    }?.let { return Result.success(it) }
    val c = client ?: throw MailException("Offline")
    val f = withContext(Dispatchers.IO) { fetchDraft(c, a, m) }
    val atts = f.attachments.mapNotNull { ai ->
      val file = runCatching {
        withContext(Dispatchers.IO) { saveAttachment(c, a, m, ai) }
      }.getOrNull()
      file?.let { Attachment(ai.name, humanSize(it.length()), FileKind.of(ai.name, ai.mime), it.absolutePath, ai.mime, it.length()) }
    }
    // When the plain text is blank, it is derived from the HTML, and with neither the body is
    // empty. The draft link falls back to m.messageId, so importing the same draft again returns
    // this mail.
    val o = Outgoing(
      UUID.randomUUID().toString(), a.id, f.to, f.cc, f.bcc, f.subject,
      f.text.ifBlank { f.html?.let { htmlToText(it) } ?: "" }, f.html,
      attachments = atts,
      state = OutState.Draft,
      draftMessageId = f.messageId ?: m.messageId,
    )
    putOutgoing(o)
    o
  }

  /**
   * Queue [o] to be sent after [delayMs]: mark it queued, schedule the send
   * with the platform and, for short delays, also wait for it in [scope].
   * Does nothing while the same mail is being sent.
   */
  fun queue(o: Outgoing, delayMs: Long) {
    if (outgoing.any { it.id == o.id && it.state == OutState.Sending }) return
    // sendAt is wall-clock time: a delayMs of 60,000 sends one minute from now.
    val at = System.currentTimeMillis() + delayMs
    val q = o.copy(state = OutState.Queued, sendAt = at, error = null)
    putOutgoing(q)
    platform.scheduleSend(q.id, at)
    // Delays under 300,000 ms (five minutes) are also awaited in scope, alongside the platform
    // schedule.
    if (delayMs < 300_000L) scope.launch { queueSendLater(delayMs, this@MailRepo, q) }
  }

  /** Undo a queued send: cancel the scheduled send and save the mail as a
   *  draft again. Returns null if no queued mail has this [id]. */
  fun unqueue(id: String): Outgoing? {
    val o = outgoing.firstOrNull { it.id == id } ?: return null
    if (o.state != OutState.Queued) return null
    platform.cancelSend(id)
    return o.copy(state = OutState.Draft, sendAt = 0L).also { saveDraft(it) }
  }

  /** Send the mail with this [id] right away, without retrying the connection. */
  suspend fun sendNow(id: String): Result<Unit> = attemptSend(id, false).result


    /** Sends the queued outgoing message with the given id while holding the send lock. */
    suspend fun attemptSend(id: String, allowConnectionRetry: Boolean): SendAttempt = sendMutex.withLock {
        val o = outgoing.firstOrNull { it.id == id } ?: return@withLock SendAttempt(Result.success(Unit))
        // Sending at this point means an earlier attempt began SMTP and ended without recording a
        // result, so it fails as uncertain instead of being sent twice.
        if (o.state == OutState.Sending) return@withLock failSend(o, uncertainSend)
        if (o.state == OutState.Failed) {
            return@withLock SendAttempt(Result.failure(MailException(o.error ?: "Send failed")))
        }
        // Any other state, such as Sent, returns success without resending, so repeated calls for
        // one id do nothing.
        if (o.state != OutState.Queued) return@withLock SendAttempt(Result.success(Unit))
        if (o.sendAt > System.currentTimeMillis()) {
            return@withLock SendAttempt(Result.failure(MailException("Not due yet")), true)
        }
        val account = account(o.accountId) ?: return@withLock failSend(o, "Account removed")
        val client = client ?: return@withLock failSend(o, "Outgoing mail is unavailable.")
        val sig = signatures.firstOrNull { it.id == o.signatureId }
        val sigDash = settings.sigDash
        val sentFolder = folder(account.id, FolderRole.Sent)?.path
        val sending = o.copy(state = OutState.Sending, sendAt = System.currentTimeMillis(), error = null)
        // The message is marked Sending before any network work, so an interrupted send is later
        // caught by the Sending check.
        putOutgoing(sending)
        // Set once SMTP transmission has begun; a failure after that point leaves delivery unknown.
        var smtpStarted = false
        var sentId: String? = null
        var sentBody: Body? = null
        var limit = 0L
        var failure: Exception? = null
        try {
            // Await this message's outbox writer inside the send lock.
            outboxWrites[id]?.join()
            withContext(Dispatchers.IO) {
                val (html, plain) = Compose.render(o, sig, sigDash)
                val mime = client.buildMime(account, o, html.takeUnless { o.plain }, plain)
                sentId = mime.messageID
                sentBody = Body(html.takeUnless { o.plain }, plain, emptyList())
                // send files the Sent copy itself and returns the server's SIZE limit.
                limit = client.send(account, mime, sentFolder)
            }
        } catch (e: Exception) {
            // This also catches CancellationException, so the outcome is still recorded; it is
            // rethrown below.
            failure = e
        }
        // Record the outcome even if the caller was cancelled.
        val attempt = withContext(NonCancellable) {
            val failed = failure
            if (failed == null) {
                // Sent: the outbox entry goes, and a local copy stands in Sent until the server's
                // copy arrives.
                outgoing.removeAll { it.id == o.id }
                db?.let { d -> writeOutbox(o.id) { d.deleteOutgoing(o.id) } }
                deleteRemoteDraft(o)
                keepSentCopy(account, o, sentId ?: "", sentBody)
                if (limit > 0) account(account.id)?.let { updateAccount(it.copy(maxSend = limit)) }
                SendAttempt(Result.success(Unit))
            } else if (smtpConnectFailure(failed)) {
                failSend(o, failed.message ?: "Could not connect")
            } else if (smtpStarted) {
                // The state stays Sending with no notification, because delivery is unknown.
                SendAttempt(Result.failure(failed))
            } else {
                failSend(o, failed.message ?: "Send failed")
            }
        }
        // A cancellation caught above is rethrown once the outcome is recorded.
        (failure as? CancellationException)?.let { throw it }
        attempt
    }

    internal fun smtpConnectFailure(e: Exception): Boolean = e is MailConnectException

    internal fun failSend(o: Outgoing, error: String): SendAttempt {
        putOutgoing(o.copy(state = OutState.Failed, error = error))
        // A failing notification never changes the returned result.
        runCatching { platform.notifySendFailed(o, error) }
        return SendAttempt(Result.failure(MailException(error)))
    }


    private fun addAccountSettings(id: String, it: MailSettings) = it.copy(defaultAccount = id)
    /** A move that's awaiting server confirmation. */
    /**
     * [key] identifies the move that stashed the message, so undo restores only that move's
     * messages.
     */
    private data class PendingMove(val key: String, val message: Message)

    /** Drain the outbox: settle interrupted sends, then attempt every queued message that is due. */
    suspend fun flushOutbox() {
        // Only ids leave the locked section. The sends themselves run after the lock is released.
        val due = sendMutex.withLock {
            // A message still `Sending` here was interrupted mid-attempt; it may
            // have reached the server, so mark it uncertain instead of retrying
            // and sending a duplicate.
            outgoing.filter { it.state == OutState.Sending }.forEach { o ->
                failSend(o, uncertainSend)
            }
            // Queued messages whose send time has come.
            outgoing.filter { it.state == OutState.Queued && it.sendAt <= System.currentTimeMillis() }.map { it.id }
        }
        // Due messages are attempted one at a time, in outbox order.
        due.forEach { id -> attemptSend(id, allowConnectionRetry = true) }
    }

    // ── Contacts ───────────────────────────────────────────────────────
    // Counts an address for the contact list: skips own and malformed
    // addresses, keeps the best display name seen and adds weight w.

    private fun mailContactsAdd(
        mine: Set<String>,
        count: HashMap<String, Pair<String, Int>>,
        name: String,
        email: String,
        w: Int
    ) {
        // Lowercasing makes one entry per address regardless of case. A missing '@' is treated as
        // malformed.
        val e = email.trim().lowercase()
        if (e.isEmpty() || e in mine || '@' !in e) return
        val cur = count[e]
        val n = if (name.isNotBlank() && name != e.substringBefore('@')) name else (cur?.first ?: name)
        // Weights add up across calls, so an address seen several times ranks by its total weight.
        count[e] = n to ((cur?.second ?: 0) + w)
    }

    private fun accountMatches(id: String, it: Account) = it.id == id
    private fun folderOfAccount(id: String, it: Folder) = it.accountId == id
    private fun messageOfAccount(id: String, it: Message) = it.accountId == id
    private fun settingsWithFirstAccount(repo: MailRepo, it: MailSettings): MailSettings {
        // With no accounts, the account id becomes "".
        return it.copy(defaultAccount = repo.accounts.firstOrNull()?.id ?: "")
    }
    private fun folderOfSyncedAccount(a: Account, it: Folder) = it.accountId == a.id
    private fun pendingMessage(it: PendingMove) = it.message
    private fun syncedPathMatch(a: Account, path: String, it: Message) = it.accountId == a.id && it.folder == path
    private fun wasRemoved(removedIds: Set<String>, it: Message) = it.id in removedIds
    private fun sentCopyMatch(id: String, it: Message) = it.id == id
    private fun vipMatch(email: String, it: String) = it.equals(email, ignoreCase = true)
    // Completion callbacks that ignore their result.
    private fun setFlagDone(it: String) {}
    private fun moveWithUndoDone(it: String) {}
    private fun moveWithUndoKept(ms: Map<String, Message>, it: Message) = ms.containsKey(it.id)
    private fun restorePendingMoves(ms: Map<String, Message>, repo: MailRepo, key: String) {
        // Put back the stashed messages of this move, unless their account is
        // gone or the message is already present again.
        for (id in ms.keys) {
            val move = repo.pendingMoveMessages[id] ?: continue
            // An id stashed by a different move stays in the stash and is not restored by this
            // one.
            if (move.key != key) continue
            val m = move.message
            // The stash entry is dropped even when the message is not put back below.
            repo.pendingMoveMessages.remove(id)
            // A message whose account was removed, or whose id is already back in the list, is not
            // re-added, which avoids duplicate ids.
            if (repo.account(m.accountId) != null && repo.message(id) == null) repo.messages.add(m)
        }
    }
    private fun markAllReadDone(it: String) {}
    private fun reportSpamDone(it: String) {}
    private fun notSpamDone(it: String) {}
    /**
     * Non-blocked rules never match, whatever their value.
     */
    private fun blockedRuleMatch(email: String, it: Rule) = it.blocked && it.value.equals(email, ignoreCase = true)
    private fun settingsWithImportedAccount(f: Account, it: MailSettings) = it.copy(defaultAccount = f.id)
    private fun settingsWithMailboxCopy(a: Account, it: MailSettings) =
        it.copy(mailboxCopyAccount = a.email, mailboxCopyAt = System.currentTimeMillis())
    /**
     * "" and 0L mark that no mailbox copy is saved.
     */
    private fun settingsWithoutMailboxCopy(it: MailSettings) = it.copy(mailboxCopyAccount = "", mailboxCopyAt = 0L)

    /** Appends the items of [add] whose key is not yet in [list]. */
    private fun <T> restoreMerge(list: MutableList<T>, add: List<T>, key: (T) -> Any?) {
        // Keys are taken from the list as it was before the merge. Duplicates within [add] itself
        // are all appended.
        val have = list.map(key).toSet()
        add.filter { key(it) !in have }.forEach { list.add(it) }
    }
    private fun restoreSignatureKey(it: Signature): Any = it.id
    private fun restoreTemplateKey(it: Template): Any = it.id
    private fun restoreQuickReplyKey(it: String): Any = it
    private fun restoreRuleKey(it: Rule): Any = it.id
    private fun restoreVipKey(it: String): Any = it
    private fun settingsFromBackup(
        c: Backup.Contents,
        restoredDefault: String?,
        keepDefault: String?,
        repo: MailRepo,
        it: MailSettings
    ): MailSettings {
        // Settings come wholly from the backup. Only the account is chosen: the restored default,
        // else the kept one, else the first account, else "".
        return c.settings.copy(defaultAccount = restoredDefault ?: keepDefault ?: repo.accounts.firstOrNull()?.id ?: "")
    }
    /**
     * False for directories and for paths that do not exist.
     */
    private fun isStoredFile(f: File) = f.isFile
    private fun signInSettings(id: String, it: MailSettings) = it.copy(defaultAccount = id)
    private fun outgoingMatch(id: String, it: Outgoing) = it.id == id


    // Holds the account list of MailRepo and its nested result types:
    // restore, send attempt and transfer outcomes.
    /**
     * Here accounts is an Int count, not the SnapshotStateList field of the same name.
     */
    data class RestoreResult(val accounts: Int, val needPassword: List<String>)

    /**
     * Data class equality compares all four lists element by element, in order.
     */
    data class TransferResult(
        val added: List<String>,
        val updated: List<String>,
        val needPassword: List<String>,
        val needSignIn: List<String>
    )

    /** One outcome of sending: the result, plus whether to retry. */
    data class SendAttempt(val result: Result<Unit>, val retry: Boolean = false)

    // ── Storage and server helpers used above ──

    private fun writeKv(d: Db, k: String, v: String) = d.put(k, v)

    private fun syncValidity(d: Db, a: Account, path: String): Long = d.uidValidity(a.id, path)

    private fun replaceInDb(d: Db, m: Message) = d.upsertMessages(listOf(m))

    /** Fetches the changes of one folder, at most [MailSettings.perFolder] messages deep. */
    private suspend fun fetchSyncResult(
        c: MailClient, a: Account, path: String, known: Map<Long, Message>, prev: Long, repo: MailRepo,
    ): MailClient.SyncResult = c.syncFolder(a, path, prev, known, repo.settings.perFolder)

    /** Stores what one folder sync changed: removed and new rows, UIDVALIDITY and counts. */
    private fun Db.removeSyncedFolderRows(
        removedIds: Set<String>, incoming: List<Message>, a: Account, path: String, r: MailClient.SyncResult,
    ) {
        deleteMessages(removedIds)
        upsertMessages(incoming)
        setUidValidity(a.id, path, r.uidValidity)
        setFolderCounts(a.id, path, r.unread, r.total)
    }

    /**
     * Moves [uids] from [from] to [target] on the server, or expunges them when [permanent], then
     * forgets the moved messages locally; they come back from the target folder's next sync.
     */
    private suspend fun applyFolderChange(
        currentIds: Set<String>, permanent: Boolean, c: MailClient, a: Account, from: String,
        uids: List<Long>, target: String?,
    ) {
        if (permanent || target == null) c.expunge(a, from, uids) else c.move(a, from, uids, target)
        messages.removeAll { it.id in currentIds }
        currentIds.forEach { pendingMoveMessages.remove(it) }
        db?.let { d -> withContext(Dispatchers.IO) { d.deleteMessages(currentIds) } }
    }

    /** Waits out the undo delay, then sends [q]; an undone or edited entry is no longer due. */
    private suspend fun queueSendLater(delayMs: Long, repo: MailRepo, q: Outgoing) {
        delay(delayMs)
        repo.attemptSend(q.id, allowConnectionRetry = true)
    }

    /** Uploads [o] to [draftsPath] under Message-ID [mid], replacing its previous server copy. */
    private suspend fun uploadDraftImpl(
        o: Outgoing, sig: Signature?, repo: MailRepo, c: MailClient, acct: Account, mid: String, draftsPath: String,
    ) {
        val (html, plain) = Compose.render(o, sig, repo.settings.sigDash)
        val mime = c.buildMime(acct, o, html.takeUnless { o.plain }, plain)
        mime.setHeader("Message-ID", "<$mid>")
        c.saveDraftTo(acct, mime, draftsPath, o.draftMessageId)
    }

    private suspend fun dropServerDraft(c: MailClient, acct: Account, path: String, mid: String) =
        c.deleteDraft(acct, path, mid)

    private suspend fun fetchDraft(c: MailClient, a: Account, m: Message) = c.remoteDraft(a, m)

    private suspend fun saveAttachment(c: MailClient, a: Account, m: Message, ai: AttachmentInfo) =
        c.attachment(a, m, ai)

    companion object {
        val DefaultTemplates = listOf(
            Template("t1", "Meeting follow-up", "Thanks for your time today. As discussed, the next steps are:\n\n1. \n2. \n\nI'll follow up by Friday."),
            Template("t2", "Out of office", "I'm out of the office with limited access to email and will reply when I'm back."),
            Template("t3", "Invoice attached", "Please find the invoice attached. Let me know if you need anything else."),
        )
        val DefaultQuickReplies: List<String> = listOf(
            "Got it, I'll take care of this.",
            "Thanks for letting me know — I'm on it.",
            "Can we push this to next week?",
            "Please review and approve when you can."
        )
        private val OldDefaultQuickReplies = listOf("Thanks!", "Sounds good.", "Let me check and get back to you.")
        // The attachment cache directory under the app's cache dir.
        const val ATTACHMENT_CACHE_DIR = "attachments"

        /** Splits `Name <addr>` into name and address; a bare address gets an empty name. */
        fun splitAddr(s: String): Pair<String, String> {
            val m = Regex("^\\s*\"?([^\"<]*?)\"?\\s*<([^>]+)>\\s*$").find(s)
            return if (m != null) m.groupValues[1].trim() to m.groupValues[2].trim() else "" to s.trim()
        }
    }
}

/** What [MailRepo.load] reads from the database, gathered off the main thread. */
private class LoadedData(db: Db) {
    val acc = db.accounts()
    val fol = db.folders()
    val msg = db.messages()
    val out = db.outgoing()
    val sig = Json.signatures(db.get("signatures"))
    val tpl = Json.templates(db.get("templates"))
    // Null when nothing was ever stored, so a fresh install gets the defaults.
    val qr = db.get("quickReplies")?.let { Json.strings(it) }
    val rul = Json.rules(db.get("rules"))
    val vip = Json.strings(db.get("vips"))
    val rs = Json.strings(db.get("recentSearches"))
    val set = Json.settings(db.get("settings"))
    val rv = db.get("rsvps")
    val ls = db.get(LocalSent.KEY)
    val th = db.get("theme")
    val de = db.get("density")
    val fo = db.get("font")
}
