/*
 * Sets out the fixed swipe choices; every entry takes its colour from the shared Palette.
 */
package app.lorlaro.mail.data

import androidx.compose.ui.graphics.Color

import app.lorlaro.mail.ui.theme.Palette

/** A swipe gesture action with its label, icon name and color. */
enum class SwipeAction(val label: String, val icon: String, val color: Color) {
    Archive("Archive", "archive", Palette.swipeArchive),
    Delete("Delete", "delete", Palette.swipeDelete),
    /**
     * A single entry serves both read and unread, as its label shows.
     */
    Read("Read / Unread", "mark_email_unread", Palette.swipeRead),
    Flag("Flag", "flag", Palette.swipeFlag),
    Snooze("Snooze", "schedule", Palette.swipeSnooze),
    Move("Move", "drive_file_move", Palette.swipeMove),
    /**
     * None still carries its own label, icon and colour.
     */
    None("None", "block", Palette.swipeNone),
}
