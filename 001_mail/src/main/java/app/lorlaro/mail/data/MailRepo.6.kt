package app.lorlaro.mail.data

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import app.lorlaro.mail.mail.OwnAddress
import app.lorlaro.mail.mail.friendly
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This part of the MailRepo class holds the sync-all routine: it syncs each chosen
// account's folders, applies rules and raises notifications.
// Members used here but declared elsewhere in the class:
//   fun getSettings(): MailSettings
//   fun account(id: String?): Account?
//   fun message(id: String): Message?
//   fun folder(accountId: String, role: FolderRole): Folder?
//   fun inboxPath(accountId: String): String
//   private fun markSynced(id: String, err: String?)
//   private suspend fun syncFolderList(a: Account)
//   suspend fun syncFolderInner(a: Account, path: String): List<Message>
//   private fun releaseSnoozed()
//   private suspend fun applyRules(a: Account, fresh: List<Message>)
class MailRepo(private var platform: Platform) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    val accounts = mutableStateListOf<Account>()

    val syncing = mutableStateMapOf<String, Boolean>()

    private val syncMutex = Mutex()
    val addressSuggestions = mutableStateMapOf<String, List<OwnAddress>>()

    /**
     * Syncs the folder list and the inbox, sent and drafts folders of one
     * account (or of all accounts when [accountId] is null).
     */
    suspend fun syncAll(accountId: String?, notify: Boolean): Map<String, List<Message>> = syncMutex.withLock {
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
                if (getSettings().syncDrafts) {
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
                if (a.isIcloud && addressSuggestions[a.id] == null) scope.launch { loadSuggestions(a) }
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

}
