package app.lorlaro.mail.data

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import app.lorlaro.mail.ui.theme.Density
import app.lorlaro.mail.ui.theme.ThemeMode
import app.lorlaro.mail.ui.theme.UiFont
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MailRepo(
    private val db: Db?,
    private val scope: CoroutineScope,
) {
    private val accounts = mutableStateListOf<Account>()
    private val folders = mutableStateListOf<Folder>()
    private val messages = mutableStateListOf<Message>()
    private val outgoing = mutableStateListOf<Outgoing>()
    private val sentCopies = mutableStateListOf<Message>()
    private val localBodies = HashMap<String, Body>() // bodies of the locally kept sent copies
    private val signatures = mutableStateListOf<Signature>()
    private val templates = mutableStateListOf<Template>()
    private val quickReplies = mutableStateListOf<String>()
    private val rules = mutableStateListOf<Rule>()
    private val vips = mutableStateListOf<String>()
    private val recentSearches = mutableStateListOf<String>()

    /** id -> index into [messages], for O(1) lookups. */
    @Volatile private var msgIndex: Map<String, Int> = emptyMap()

    private var phoneBook: List<Contact>? = null
    private val rsvps = mutableStateMapOf<String, String>()

    private lateinit var platform: Platform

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
        scope.launch(Dispatchers.IO) { block() }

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
}
