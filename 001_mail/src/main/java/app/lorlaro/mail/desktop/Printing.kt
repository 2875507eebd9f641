/*
 * Prints one message: the HTML is cleaned for a light theme, the system dialog chooses printer and
 * format, and a Printable lays the content out once and paints it one page-height band at a time.
 * Cancelling the dialog prints nothing, and print errors go to the app's error reporting.
 */
package app.lorlaro.mail.desktop

import app.lorlaro.mail.AppState
import java.awt.Dimension
import java.awt.Frame
import java.awt.Graphics2D
import java.awt.print.PageFormat
import java.awt.print.Printable
import java.awt.print.PrinterJob
import kotlin.reflect.KClass
import org.xhtmlrenderer.simple.XHTMLPanel

/**
 * In-app print via `PrinterJob`: the system print dialog picks the printer and page setup, then the
 * message content (a Flying Saucer panel) is painted page by page into the clipped printable area.
 */
object Printing {
    /** Print one message's content; failures are reported through [app]. */
    fun print(owner: Frame, title: String, html: String, app: AppState) {
        val xhtml = HtmlRender.clean(html, false, 11, 0xFF1A1A1A.toInt(), 0xFF2072D5.toInt(), false)
        val job = PrinterJob.getPrinterJob()
        // A blank title becomes Email, and names are cut to 60 characters.
        job.jobName = title.ifBlank { "Email" }.take(60)
        // The document is laid out once against the printable width on the first call, then reused for
        // every page: page N is painted by shifting the document up N page heights and clipping.
        // Layout is done once, on the first page request, and reused for later pages.
        var laidOut: Pair<XHTMLPanel, Int>? = null
        job.setPrintable { g, format, page ->
            val g2 = g as Graphics2D
            val w = format.imageableWidth.toInt(); val h = format.imageableHeight.toInt()
            // A zero or negative printable area yields no pages at all.
            if (w <= 0 || h <= 0) { Printable.NO_SUCH_PAGE } else {
                // The document is laid out once at the imageable width and its full height is kept, so
                // every later page reuses the same layout.
                val (r, totalH) = laidOut ?: run {
                    val panel = HtmlRender.mailPanel(xhtml, allowRemote = false, maxWidth = w)
                    panel.size = Dimension(w, h); panel.doDocumentLayout(g2)
                    (panel to panel.preferredSize.height).also { laidOut = it }
                }
                // With a 700-point page and a 1500-point document, pages 0 to 2 exist; page 3
                // would start at 2100, past the end, which ends the job.
                // Pages start at zero, so with a page height of 700 and a total of 1500, pages 0 to 2
                // print and page 3 ends the job.
                // Shifting up by page times height brings that page's part of the layout into the
                // imageable area.
                if (page * h >= totalH) Printable.NO_SUCH_PAGE
                else { g2.translate(format.imageableX, format.imageableY - page.toDouble() * h); g2.setClip(0, page * h, w, h); r.paintComponent(g2); Printable.PAGE_EXISTS }
            }
        }
        // A cancelled dialog returns before anything is sent to the printer.
        if (!job.printDialog()) return          // cancelled in the system dialog
        runCatching { job.print() }
            .onFailure { e -> app.err("Couldn't print: ${e.message ?: "printer error"}") }
    }
    @Suppress("unused")
    private val pf: KClass<PageFormat> = PageFormat::class
}
