package app.lorlaro.mail.data

import androidx.compose.runtime.Immutable

/** A folder in the tree. [path] is the raw IMAP path — opaque, never to be displayed. */
@Immutable
data class Folder(
    val accountId: String,
    val path: String,       // Pfad am Server
    val name: String,       // display name
    val role: FolderRole,
    val unread: Int = 0,
    val total: Int = 0,
    /** How many levels deep — 0 for top-level. */
    val depth: Int = 0,
) {
    /**
     * The icon always comes from the role and cannot be set per folder.
     * The icon follows the role alone, so every folder with the same role shows the same icon.
     */
    val icon: String get() = role.icon
}
