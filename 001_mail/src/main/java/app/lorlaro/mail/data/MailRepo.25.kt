package app.lorlaro.mail.data

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

// Holds the account list of MailRepo and its nested result types:
// restore, send attempt and transfer outcomes.
class MailRepo {

    /** Every account. */
    private val accounts: SnapshotStateList<Account> = mutableStateListOf()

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

}
