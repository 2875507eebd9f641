/*
 * Defines fixed composable blocks, each an extension lambda on ColumnScope, so a caller can run
 * them inside a Column. The feature and limitation blocks pass heading and body strings to R, one
 * call after another. Some bodies splice in values from AppInfo. The license block passes a title,
 * an icon name and a Screen route instead. Nothing here holds state, so the only ordering that
 * matters is the order of the R calls within each block.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import app.lorlaro.mail.AppInfo
import app.lorlaro.mail.Screen
import app.lorlaro.mail.ui.components.R

/**
 * A singleton holding the lambdas as vals, so each lambda is created once and every caller reuses
 * the same instance.
 */
internal object SettingsLambdas {
    val lambda1: @Composable ColumnScope.() -> Unit = {
    }

    val lambda2: @Composable ColumnScope.() -> Unit = {
    }

    /**
     * Nine R calls, each a heading plus a one-sentence body. The Push and Drafts bodies are joined
     * with + each time the lambda runs, so they use whatever AppInfo.platform and AppInfo.device
     * hold at that moment. The Around the app body comes straight from AppInfo.text.
     */
    val whatItDoes: @Composable ColumnScope.() -> Unit = {
        R(
            "Reading",
            "Conversations linked by their reply headers, HTML with remote images held back until you allow them, attachments on tap, view source.",
        )
        R(
            "Writing",
            "Reply, reply all and forward, rich text, signatures, templates, send delay with undo, and scheduled send. Your reply stays in the conversation.",
        )
        R(
            "Push",
            "IMAP IDLE keeps a connection open so new mail arrives in seconds, with a " + AppInfo.platform + " notification you can click to open the message.",
        )
        R(
            "Accounts",
            "IMAP and SMTP with a password or app password. Send-as addresses, per-account signatures and notification settings.",
        )
        R(
            "Organizing",
            "Focused inbox, VIPs, flags, snooze, swipe actions, rules, smart mailboxes and more than one account in All Inboxes.",
        )
        R(
            "Drafts",
            "Saved on the " + AppInfo.device + " and copied to your server's Drafts folder, so they show up in every mail app.",
        )
        R(
            "Calendar invites",
            "Meeting cards with Yes, Maybe and No that answer the organizer, and Add to calendar.",
        )
        R(
            "Around the app",
            AppInfo.text.aroundApp,
        )
        R(
            "Your setup",
            "Encrypted backup and restore, a choice of notification sound, app lock, and settings for appearance and density.",
        )
    }

    /**
     * Seven entries. The HTML and keep-running entries take both their title and their body from
     * AppInfo.text rather than from literals. The language and offline entries splice
     * AppInfo.device into literal text.
     */
    val knownLimitations: @Composable ColumnScope.() -> Unit = {
        R(
            "Gmail and Microsoft sign-in",
            "Works, but needs your own Google or Microsoft client ID in Settings, which is why it's labelled beta. Password or app password works without it.",
        )
        R(
            "Push needs server support",
            "Push uses IMAP IDLE. Servers without it fall back to the background check schedule, and battery savers can still stop the connection.",
        )
        R(
            "English only for now",
            "Dates and times follow your " + AppInfo.device + "'s language and 12/24-hour setting, and layouts handle right-to-left, but the text itself isn't translated yet.",
        )
        R(
            AppInfo.text.htmlTitle,
            AppInfo.text.htmlNote,
        )
        R(
            AppInfo.text.keepRunningTitle,
            AppInfo.text.keepRunning,
        )
        R(
            "Large attachments",
            "There's no upload service. Lorlaro warns before the server's size limit and can shrink photos.",
        )
        R(
            "Verified offline",
            "Sync, sending and push are tested against mock servers, not yet against a real mailbox on a " + AppInfo.device + ".",
        )
    }

    /**
     * Unlike the text blocks, this passes only a title plus named icon and route arguments, with
     * Screen.Licenses as the route.
     */
    val licensesRow: @Composable ColumnScope.() -> Unit = {
        R(
            "Open source licenses",
            icon = "description",
            route = Screen.Licenses,
        )
    }
}
