package app.lorlaro.mail.mail

/** Orders own addresses from the most recently seen to the least. */
internal val ownAddressLastSeenDescending = compareByDescending<OwnAddress> { it.lastSeen }
