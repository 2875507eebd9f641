package app.lorlaro.mail.ui.screens

import app.lorlaro.mail.data.Body
import app.lorlaro.mail.data.Message
import app.lorlaro.mail.ui.Fmt
import org.jsoup.Jsoup
import org.jsoup.nodes.Entities

/**
 * A message as it is printed: subject, sender, recipients and date over the body's HTML, or over
 * its plain text when it has no HTML (or no body could be had).
 */
internal fun printable(m: Message, body: Body?): String {
    fun esc(s: String) = Entities.escape(s)
    val head = "<h2>${esc(m.subject.ifBlank { "(no subject)" })}</h2><p>From: ${esc(if (m.from.isBlank()) m.email else "${m.from} <${m.email}>")}" +
        (if (m.to.isEmpty()) "" else "<br>To: ${esc(m.to.joinToString())}") +
        (if (m.cc.isEmpty()) "" else "<br>Cc: ${esc(m.cc.joinToString())}") +
        "<br>${esc(Fmt.full(m.date))}</p><hr>"
    val doc = Jsoup.parse(body?.html ?: "<pre style=\"white-space: pre-wrap\">${esc(body?.text ?: m.preview)}</pre>")
    doc.body().prepend(head)
    return doc.outerHtml()
}
