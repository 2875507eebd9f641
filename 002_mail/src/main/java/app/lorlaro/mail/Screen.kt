/*
 * Defines the closed set of destinations the app can show, each either a data object with no
 * arguments or a data class that carries the arguments its screen needs. Because the interface is
 * sealed, a `when` over Screen can cover every case without an else branch, and data classes
 * compare by value, so two destinations built with equal arguments are equal.
 */
package app.lorlaro.mail

import app.lorlaro.mail.data.Attachment

/**
 * The app's screens.
 */
sealed interface Screen {
    data object Splash : Screen
    data object Welcome : Screen

    /**
     * box defaults to "all" but stays nullable, so a caller can still pass null explicitly.
     */
    data class Inbox(val box: String? = "all", val accountId: String? = null, val folder: String? = null) : Screen
    data class Message(val id: String) : Screen
    data class Search(val scope: String? = null, val initialQuery: String = "") : Screen

    /**
     * Compose takes its prefill as plain Strings.
     */
    data class Compose(
        val mode: ComposeMode = ComposeMode.New,
        val replyTo: String? = null,
        val draftId: String? = null,
        val to: String? = null,
        val body: String = "",
        val from: String? = null,
        val subject: String = "",
        val cc: String? = null,
        val bcc: String? = null,
        val files: List<Attachment> = emptyList(),
    ) : Screen

    data object Outbox : Screen

    data object Signatures : Screen
    data class SigEdit(val id: String) : Screen
    data class SigDefaults(val accountId: String) : Screen

    data object Templates : Screen
    data class TemplateEdit(val id: String) : Screen

    data object Settings : Screen
    data class Account(val id: String) : Screen
    data class AccountServers(val id: String) : Screen
    data object Appearance : Screen
    data object Swipe : Screen
    data object Notifications : Screen
    data object Vip : Screen
    data object Rules : Screen
    /**
     * Both arguments default to null, so RuleEdit() with no arguments is a valid destination.
     */
    data class RuleEdit(val id: String? = null, val fromMessage: String? = null) : Screen

    data object AddAccount : Screen
    /**
     * With no arguments, email is empty, provider is null and manual is false.
     */
    data class Setup(val email: String = "", val provider: String? = null, val manual: Boolean = false) : Screen
    data object OAuthSetup : Screen

    data object Privacy : Screen
    data object Composing : Screen
    data object SmartEdit : Screen
    data object Sync : Screen
    data object AppLock : Screen
    data object About : Screen
    data object Licenses : Screen
    data object Backup : Screen

    data object Updates : Screen
}
