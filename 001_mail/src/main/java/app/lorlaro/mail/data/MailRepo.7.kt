package app.lorlaro.mail.data

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import app.lorlaro.mail.mail.MailClient
import app.lorlaro.mail.mail.friendly
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MailRepo internal constructor(private val db: Db?) {
    private val client: MailClient? = MailClient()

    private val folders = mutableStateListOf<Folder>()
    // Pro Konto: läuft gerade ein Sync?
    private val syncing = mutableStateMapOf<String, Boolean>()

    private fun markSynced(id: String, err: String?) {
        val a = account(id) ?: return
        // On failure the previous lastSync is kept; a success clears lastError.
        updateAccount(a.copy(lastSync = if (err == null) System.currentTimeMillis() else a.lastSync, lastError = err))
    }

    /** Ordnerliste eines Kontos vom Server holen und lokal ersetzen. */
    private suspend fun syncFolderList(a: Account) {
        val c = client ?: return
        val list = withContext(Dispatchers.IO) { c.listFolders(a) }
        // bekannte Zähler erhalten
        val old = foldersOf(a.id).associateBy { it.path }
        // Folders no longer on the server are dropped; new paths keep the listed counts.
        val merged = list.map { f -> old[f.path]?.let { f.copy(unread = it.unread, total = it.total) } ?: f }
        folders.removeAll { it.accountId == a.id }
        folders.addAll(merged)
        db?.let { withContext(Dispatchers.IO) { it.saveFolders(a, merged) } }
    }

    /** Syncs one folder. Returns null on success, otherwise a readable error message
     *  ([friendly]) that is also stored as the account's last error. */
    suspend fun syncFolder(accountId: String, path: String): String? {
        // An unknown account id returns null, the same result as a successful sync.
        val a = account(accountId) ?: return null
        syncing[a.id] = true
        return try {
            // Ordnerliste noch nicht geladen -> zuerst holen
            if (foldersOf(a.id).isEmpty()) syncFolderList(a)
            val fresh = syncFolderInner(a, path)
            // Filter ("rules") laufen nur beim Sync des Eingangs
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

}
