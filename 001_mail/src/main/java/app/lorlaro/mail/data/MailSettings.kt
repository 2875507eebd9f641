package app.lorlaro.mail.data

import androidx.compose.runtime.Immutable

/**
 * User mail settings with their default values.
 */
@Immutable
data class MailSettings(
    // ── inbox ──
    // Inbox & Display
    val focusedInbox: Boolean = true,
    val showAvatars: Boolean = true,    // sender avatar on each row
    val previewLines: Int = 2,          // snippet lines per row
    val threading: Boolean = true,
    val markReadOnOpen: Boolean = true, // opening an unread message marks it read
    // Swipe actions
    val swipeR: SwipeAction = SwipeAction.Read,
    val swipeL: SwipeAction = SwipeAction.Archive,
    val swipeLLong: SwipeAction = SwipeAction.Delete, // long swipe-left
    val confirmDelete: Boolean = false,
    // Messages
    val loadRemote: Boolean = false,    // load remote images by default
    val darkMessages: Boolean = true,
    // ── compose ──
    val undoSend: Int = 10,
    // ── notifications ──
    // Notifications
    val notifMode: NotifMode = NotifMode.Vip,
    val quietHours: Boolean = false,
    val notifPreview: Boolean = true,
    val notifSound: String = "",
    val notifSoundName: String = "",    // label of the chosen sound
    // ── accounts & signatures ──
    // Accounts
    val defaultAccount: String = "",
    // ── compose ──
    // Compose
    val quoteReply: Boolean = true,
    val replyGreeting: Boolean = false,
    val greeting: String = "Hey {first},",
    val attachDir: String = "",
    val replyWindow: Boolean = false,
    val quickReplies: Boolean = true,
    val bccSelf: Boolean = false,
    val warnAttachment: Boolean = true,
    val plainText: Boolean = false,
    // Lists & Sync
    val sort: SortOrder = SortOrder.Newest,
    val sigDash: Boolean = false,
    // ── sync & storage ──
    val syncMinutes: Int = 15,
    val wifiOnly: Boolean = false,
    val perFolder: Int = 300,
    // ── security ──
    // Privacy
    val appLock: Boolean = false,
    val lockAfterSec: Int = 60,
    val secureScreen: Boolean = false,
    val hiddenSmart: Set<String> = emptySet(), // hidden smart folders
    // ── behavior ──
    val twoPane: Boolean = true,
    val foldAnimation: Boolean = true,
    val syncDrafts: Boolean = true,
    val push: Boolean = true,
    val phoneContacts: Boolean = false,
    val spellCheck: Boolean = true,
    val grammarCheck: Boolean = true,
    val spellLang: String = "auto",     // spell-check language code
    // ── mailbox copy ──
    val mailboxCopyAccount: String = "",
    val mailboxCopyAt: Long = 0,
)
