package app.lorlaro.mail.data

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.toArgb
import app.lorlaro.mail.mail.Discovered
import app.lorlaro.mail.mail.MailClient
import app.lorlaro.mail.mail.MailException
import app.lorlaro.mail.mail.OAuthProvider
import app.lorlaro.mail.mail.OAuthStore
import app.lorlaro.mail.mail.OAuthTokens
import app.lorlaro.mail.mail.friendly
import app.lorlaro.mail.ui.theme.Palette
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MailRepo(
  private val db: Db? = null,
  private val client: MailClient? = null,
  private val oauth: OAuthStore? = null,
) {
  private lateinit var platform: Platform

  private lateinit var scope: CoroutineScope

  private lateinit var accounts: SnapshotStateList<Account>

  private lateinit var outgoing: SnapshotStateList<Outgoing>

  private val outboxWrites = HashMap<String, Job>()

  private val draftJobs = HashMap<String, Job>()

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
        hint = "Google sign-in",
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
          hint = "Microsoft sign-in",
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
    withContext(Dispatchers.IO) { client.testOAuth(discovered.imap, tokens) }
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
    val stored = o.copy(updatedAt = System.currentTimeMillis())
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

}
