/*
 * Shows the reply settings as a column of R rows. Each row reads a flag or value from MailSettings
 * and writes changes back through app.set on a copy of the settings. The greeting picker appears
 * only while greetings are on, and the new-window toggle only when app.canPopOut is true. Picking
 * "custom" in the greeting sheet opens a text editor, and its trimmed text becomes the stored
 * greeting.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Sheet
import app.lorlaro.mail.data.Greeting
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.ui.components.R

/** Reply options on the composing screen: the greeting, quoting, reply window and quick replies. */
@Composable
internal fun ColumnScope.ComposingOptions(settings: MailSettings, app: AppState) {
    // The subtitle previews the current template by filling it through Greeting.line with a sample
    // name and address. If that returns null, the raw template text is shown instead.
    R(
        title = "Start with a greeting",
        subtitle =
            "Adds “${Greeting.line(settings.greeting, "Pat Example", "pat@mail.example") ?: settings.greeting}” with the person's first name. Left out when there's no name to use.",
        checked = settings.replyGreeting,
        onValueChange = remember(app) { { v: Boolean -> app.set { it.copy(replyGreeting = v) } } },
    )
    if (settings.replyGreeting) {
        // Pick one of the preset greetings, or write a custom one.
        R(
            title = "Greeting",
            detail = settings.greeting,
            onClick = remember(settings, app) {
                {
                    // Any greeting outside the presets counts as custom. The sheet then
                    // pre-selects the "custom" key and shows the stored text in that option's
                    // label.
                    val custom = settings.greeting !in Greeting.presets
                    // Each preset is both the key and the label. The "custom" entry is appended
                    // last.
                    val options = Greeting.presets.map { it to it } +
                        ("custom" to (if (custom) "Custom (${settings.greeting})" else "Custom..."))
                    // The remember key includes settings, so this lambda is rebuilt when settings
                    // change and reads the current greeting.
                    app.showSheet(
                        Sheet.Pick(
                            title = "Greeting",
                            options = options,
                            selected = if (custom) "custom" else settings.greeting,
                        ) { v ->
                            if (v != "custom") app.set { it.copy(greeting = v) }
                            else
                                app.editText(
                                    title = "Greeting",
                                    hint = "Use {first} for their first name",
                                    initial = settings.greeting,
                                    placeholder = "Hi {first},",
                                ) { g ->
                                    val t = g.trim()
                                    // Input is trimmed before checking. Blank input only raises an
                                    // error and leaves the greeting unchanged, while "  Hi
                                    // {first}, " is stored as "Hi {first},".
                                    when {
                                        t.isBlank() ->
                                            app.err("Type a greeting, or turn greetings off.")
                                        else -> app.set { it.copy(greeting = t) }
                                    }
                                }
                        },
                    )
                }
            },
        )
    }
    R(
        title = "Quote the original message",
        checked = settings.quoteReply,
        onValueChange = remember(app) { { v: Boolean -> app.set { it.copy(quoteReply = v) } } },
    )
    // When pop-out is unavailable the toggle is hidden, but any stored replyWindow value is left
    // as it is.
    if (app.canPopOut) {
        R(
            title = "Open replies in a new window",
            subtitle =
                "Replies and forwards get their own window, so the original message stays in view",
            checked = settings.replyWindow,
            onValueChange = remember(app) { { v: Boolean -> app.set { it.copy(replyWindow = v) } } },
        )
    }
    R(
        title = "Quick replies under messages",
        checked = settings.quickReplies,
        onValueChange = remember(app) { { v: Boolean -> app.set { it.copy(quickReplies = v) } } },
    )
}
