package app.lorlaro.mail.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.lorlaro.mail.mail.MailClient
import app.lorlaro.mail.mail.OAuthStore
import app.lorlaro.mail.mail.OwnAddress
import app.lorlaro.mail.mail.Secrets
import app.lorlaro.mail.ui.theme.Density
import app.lorlaro.mail.ui.theme.ThemeMode
import app.lorlaro.mail.ui.theme.UiFont
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import java.io.File

/**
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
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    val accounts = mutableStateListOf<Account>()
    val folders = mutableStateListOf<Folder>()
    val messages = mutableStateListOf<Message>()
    val outgoing = mutableStateListOf<Outgoing>()
    val sentCopies = mutableStateListOf<app.lorlaro.mail.data.Message>()
    // This is a plain HashMap, not snapshot state, so changing it does not trigger recomposition.
    // Its access is not synchronized.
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
    val syncing = mutableStateMapOf<String, Boolean>()
    var loaded by mutableStateOf(false)
        private set

    private val syncMutex = Mutex()
    // The Map type is read-only, so updates must assign a new map. @Volatile makes each new
    // reference visible to readers on other threads.
    @Volatile private var msgIndex: Map<String, Int> = emptyMap()
    private var phoneBook: List<Contact>? = null
    private val addressSuggestions = mutableStateMapOf<String, List<OwnAddress>>()
    private val findingAddresses = mutableStateMapOf<String, Boolean>()
    // Serializes folder changes.
    private val folderChanges = Mutex()

    // Like localBodies, these maps are plain and unsynchronized, so changes to them are not
    // observed by Compose.
    private val pendingMoveMessages = HashMap<String, PendingMove>()
    private val pendingMoves = HashMap<String, Job>()
    private val rsvps = mutableStateMapOf<String, String>()

    private val memBodies = HashMap<String, Body>()

    // Cached thread mapping, keyed by a data signature.
    private var threadSig = Long.MIN_VALUE
    private var threadMap: Map<String, String> = emptyMap()

    private val outboxWrites = HashMap<String, Job>()
    private val draftJobs = HashMap<String, Job>()
    private val draftErrors = mutableStateMapOf<String, String>()
    private val sendMutex = Mutex()
    private val uncertainSend =
        "Delivery could not be confirmed. Check Sent or with the recipient before sending again."

    companion object {
        val DefaultTemplates = listOf(
            Template("t1", "Meeting follow-up", "Thanks for your time today. As discussed, the next steps are:\n\n1. \n2. \n\nI'll follow up by Friday."),
            Template("t2", "Out of office", "I'm out of the office with limited access to email and will reply when I'm back."),
            Template("t3", "Invoice attached", "Please find the invoice attached. Let me know if you need anything else."),
        )
        private val DefaultQuickReplies: List<String> = emptyList()
        private val OldDefaultQuickReplies = listOf("Thanks!", "Sounds good.", "Let me check and get back to you.")
    }
}
