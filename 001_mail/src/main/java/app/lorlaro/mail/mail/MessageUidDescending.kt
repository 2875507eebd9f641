package app.lorlaro.mail.mail

import app.lorlaro.mail.data.Message

/** Orders messages from the highest UID to the lowest. */
internal val messageUidDescending = compareByDescending<Message> { it.uid }
