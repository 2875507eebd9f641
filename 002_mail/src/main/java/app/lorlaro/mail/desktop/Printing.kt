package app.lorlaro.mail.desktop

import app.lorlaro.mail.AppState
import java.awt.Dimension
import java.awt.Frame
import java.awt.Graphics2D
import java.awt.print.PageFormat
import java.awt.print.Printable
import java.awt.print.PrinterJob
import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.reflect.KClass
import org.xhtmlrenderer.simple.Graphics2DRenderer

/**
 * Prints an email by running its HTML through [HtmlRender], parsing the result as XHTML
 * and rendering it page by page with Flying Saucer's [Graphics2DRenderer].
 */
object Printing {

    @Suppress("unused")
    private val pf: KClass<PageFormat> = PageFormat::class

    fun print(owner: Frame, title: String, html: String, app: AppState) {
        val xhtml = HtmlRender.clean(html, false, 11, 0xFF1A1A1A.toInt(), 0xFF2072D5.toInt(), false)
        val dbf = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            // Parsing refuses any document that declares a DOCTYPE, so the cleaned HTML must
            // arrive without one.
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        }
        // A parse failure reports an error and prints nothing.
        val dom = runCatching {
            dbf.newDocumentBuilder().parse(ByteArrayInputStream(xhtml.toByteArray()))
        }.getOrElse {
            app.err("Couldn't prepare this message for printing")
            return
        }
        val job = PrinterJob.getPrinterJob()
        job.jobName = title.ifBlank { "Email" }.take(60)
        // Layout is done once, on the first page request, and reused for later pages.
        var laidOut: Pair<Graphics2DRenderer, Int>? = null
        job.setPrintable { g, pf, page ->
            val g2 = g as Graphics2D
            val w = pf.imageableWidth.toInt()
            val h = pf.imageableHeight.toInt()
            // The document is laid out once at the imageable width and its full height is kept, so
            // every later page reuses the same layout.
            val (r, total) = laidOut ?: Graphics2DRenderer(dom, null).let { r ->
                r.layout(g2, Dimension(w, h))
                (r to r.minimumSize.height).also { laidOut = it }
            }
            // Pages start at zero, so with a page height of 700 and a total of 1500, pages 0 to 2
            // print and page 3 ends the job.
            if (page * h >= total) return@setPrintable Printable.NO_SUCH_PAGE
            // Shifting up by page times height brings that page's part of the layout into the
            // imageable area.
            g2.translate(pf.imageableX, pf.imageableY - page.toDouble() * h)
            g2.setClip(0, page * h, w, h)
            r.render(g2)
            Printable.PAGE_EXISTS
        }
        // A cancelled dialog returns before anything is sent to the printer.
        if (!job.printDialog()) return
        runCatching { job.print() }
            .onFailure { app.err("Couldn't print: " + (it.message ?: "printer error")) }
    }
}
