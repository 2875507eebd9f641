package app.lorlaro.mail

// ── mode: New | Reply | ReplyAll | Forward ──
enum class ComposeMode(val title: String) { New("New message"), Reply("Reply"), ReplyAll("Reply all"), Forward("Forward") }
