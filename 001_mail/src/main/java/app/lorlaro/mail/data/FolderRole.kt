package app.lorlaro.mail.data

/**
 * The order values run 0 to 8 without gaps, with Inbox lowest and Other highest.
 */
enum class FolderRole(val icon: String, val order: Int) {
    Inbox("inbox", 0), Drafts("draft", 1), Sent("send", 2), Archive("archive", 3),
    All("all_inbox", 4), Flagged("flag", 5), Junk("report", 6), Trash("delete", 7),
    Other("folder", 8),
}
