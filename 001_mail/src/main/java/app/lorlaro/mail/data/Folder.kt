package app.lorlaro.mail.data

import androidx.compose.runtime.Immutable

@Immutable
data class Folder(
    val accountId: String,
    val path: String,       // Pfad am Server
    val name: String,       // Anzeigename
    val role: FolderRole,
    val unread: Int = 0,
    val total: Int = 0,
    val depth: Int = 0,     // Einrückungstiefe
) {
    /**
     * The icon always comes from the role and cannot be set per folder.
     */
    val icon: String get() = role.icon
}
