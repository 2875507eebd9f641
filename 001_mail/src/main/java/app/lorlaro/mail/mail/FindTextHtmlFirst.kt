package app.lorlaro.mail.mail

import javax.mail.BodyPart

/** Orders body parts so that text/html parts come first. */
internal val htmlTextFirst = compareBy<BodyPart> { if (it.isMimeType("text/html")) 0 else 1 }
