package app.lorlaro.mail.data

import androidx.compose.runtime.Immutable

@Immutable
data class MailSettings(
    // Inbox & Display
    val focusedInbox: Boolean = true,
    val showAvatars: Boolean = true,
    val previewLines: Int = 2,
    val threading: Boolean = true,
    val markReadOnOpen: Boolean = true,

    // Swipe actions
    val swipeR: SwipeAction = SwipeAction.Read,
    val swipeL: SwipeAction = SwipeAction.Archive,
    val swipeLLong: SwipeAction = SwipeAction.Delete,
    val confirmDelete: Boolean = false,

    // Messages
    val loadRemote: Boolean = false,
    val darkMessages: Boolean = true,
    val undoSend: Int = 10,

    // Notifications
    val notifMode: NotifMode = NotifMode.Vip,
    val quietHours: Boolean = false,
    val notifPreview: Boolean = true,
    val notifSound: String = "",
    val notifSoundName: String = "",

    // Accounts
    val defaultAccount: String = "",

    // Compose
    val quoteReply: Boolean = true,
    val quickReplies: Boolean = true,
    val bccSelf: Boolean = false,
    val warnAttachment: Boolean = true,
    val plainText: Boolean = false,

    // Lists & Sync
    val sort: SortOrder = SortOrder.Newest,
    val sigDash: Boolean = false,
    val syncMinutes: Int = 15,
    val wifiOnly: Boolean = false,
    val perFolder: Int = 300,

    // Privacy
    val appLock: Boolean = false,
    val lockAfterSec: Int = 60,
    val secureScreen: Boolean = false,
    val hiddenSmart: Set<String> = emptySet(),

    val twoPane: Boolean = true,
    val foldAnimation: Boolean = true,
    val syncDrafts: Boolean = true,
    val push: Boolean = true,
    val phoneContacts: Boolean = false,
)
