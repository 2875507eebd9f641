package app.lorlaro.mail.data

/** Per-message outgoing state. */
enum class OutState { Draft, Queued, Sending, Failed }
