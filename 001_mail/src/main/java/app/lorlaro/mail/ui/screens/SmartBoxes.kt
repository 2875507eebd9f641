package app.lorlaro.mail.ui.screens

/** Titles of the smart mailboxes by their [app.lorlaro.mail.Screen.Inbox] box key, in display order. */
val boxTitles: Map<String, String> = linkedMapOf(
    "all" to "All Inboxes",
    "flagged" to "Flagged",
    "followup" to "Follow up",
    "snoozed" to "Snoozed",
)

/** Icon names of the smart mailboxes, by the same keys as [boxTitles]. */
val boxIcons: Map<String, String> = mapOf(
    "all" to "all_inbox",
    "flagged" to "flag",
    "followup" to "alarm",
    "snoozed" to "schedule",
)
