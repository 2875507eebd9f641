package app.lorlaro.mail.data

import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.lorlaro.mail.mail.MailClient
import app.lorlaro.mail.mail.MailException
import app.lorlaro.mail.mail.OwnAddress
import app.lorlaro.mail.mail.OwnAddresses
import app.lorlaro.mail.mail.friendly
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds the app's mail state, exposed as Compose snapshot collections so
 * the UI recomposes on changes.
 */
class MailRepo(
    private val client: MailClient?,
    private val addressSuggestions: SnapshotStateMap<String, List<OwnAddress>>,
    val findingAddresses: SnapshotStateMap<String, Boolean>,
) {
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
            withContext(Dispatchers.IO) { c.findOwnAddresses(a) }.let { found ->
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

    companion object
}
