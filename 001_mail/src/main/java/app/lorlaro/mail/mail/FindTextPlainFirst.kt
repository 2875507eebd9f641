package app.lorlaro.mail.mail

import javax.mail.BodyPart

/** Orders body parts so that text/plain parts come first. */
internal val plainTextFirst = compareBy<BodyPart> { if (it.isMimeType("text/plain")) 0 else 1 }
