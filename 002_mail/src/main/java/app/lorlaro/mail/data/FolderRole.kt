package app.lorlaro.mail.data

/**
 * What a folder is FOR, independent of what it's called.
 * The order values run 0 to 8 without gaps, with Inbox lowest and Other highest.
 */
enum class FolderRole(val icon: String, val order: Int) {
  Inbox("inbox", 0),
  Drafts("draft", 1),
  Sent("send", 2),
  Archive("archive", 3),
  /** "All Mail". */
  All("all_inbox", 4),
  Flagged("flag", 5),
  Junk("report", 6),
  Trash("delete", 7),
  /**
   * Other carries the highest order, so it sorts after every known role.
   */
  Other("folder", 8),
}
