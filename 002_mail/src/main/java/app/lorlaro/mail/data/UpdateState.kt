/*
 * Holds every in-app updater state in one sealed interface, so a `when` over an UpdateState can
 * cover all ten cases without an else branch.
 */
package app.lorlaro.mail.data

/**
 * State of the in-app updater. `Checking`/`Downloading`/`Installing`
 * carry no `lastCheck` (they're in flight).
 */
sealed interface UpdateState {
    data class Idle(val lastCheck: Long) : UpdateState
    data object Checking : UpdateState
    data class UpToDate(val lastCheck: Long) : UpdateState
    /**
     * downloadMb is a whole number, unlike the Long done and total counts in Downloading.
     */
    data class Available(val version: String, val notes: String, val downloadMb: Int) : UpdateState
    data class Downloading(val version: String, val done: Long, val total: Long) : UpdateState
    data class Ready(val version: String, val notes: String) : UpdateState
    /**
     * Carries the same version and notes as Ready.
     */
    data class NeedsPermission(val version: String, val notes: String) : UpdateState
    data class Installing(val version: String) : UpdateState
    data class Failed(val message: String, val lastCheck: Long) : UpdateState
    data class Unavailable(val reason: String) : UpdateState
}
