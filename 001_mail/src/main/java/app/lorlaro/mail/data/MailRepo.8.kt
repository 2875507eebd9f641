package app.lorlaro.mail.data

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.lorlaro.mail.mail.MailClient
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class MailRepo(
    private val db: Db?,
    private val client: MailClient?,
    private var platform: Platform,
) {
  private val folders: SnapshotStateList<Folder> = mutableStateListOf()
  private val messages: SnapshotStateList<Message> = mutableStateListOf()
  private val sentCopies: SnapshotStateList<Message> = mutableStateListOf()
  private val localBodies = HashMap<String, Body>()
  private val folderChanges = Mutex()
  private val pendingMoveMessages = HashMap<String, PendingMove>()
  private val memBodies = HashMap<String, Body>()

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
}
