package app.lorlaro.mail

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Live IMAP push ("instant mail") connection status per account.
 *
 * This tracks only the realtime IDLE sync, kept apart from the regular poll
 * status.
 *
 * Compose observes the [states]/[errors] snapshot maps directly (they're plain
 * [androidx.compose.runtime.mutableStateMapOf]), so mutating them from a
 * background coroutine recomposes observers automatically — no polling.
 */
object PushStatus {
    /**
     * Only one state per account is kept in states; writing a new value replaces the old one, and
     * Compose observers recompose on each write. Off is the only state whose detail is expected in
     * errors.
     */
    enum class State {
        /** Opening the connection. */
        Connecting,
        /** IDLE active right now — instant delivery working. */
        Live,
        /** Connected and syncing, but without IDLE. Mail still arrives, just
         *  not instantly. Not a failure. */
        NoIdle,
        /** Having trouble — waiting before the next connection attempt. */
        Retrying,
        /** Gave up (see [errors]). */
        Off,
    }

    /** accountId -> state. */
    val states: SnapshotStateMap<String, State> = mutableStateMapOf()

    /** accountId -> error detail for the account's push connection. */
    val errors: SnapshotStateMap<String, String> = mutableStateMapOf()

    /** Whether the push sync is currently running. */
    @Volatile
    var running: Boolean = false
}
