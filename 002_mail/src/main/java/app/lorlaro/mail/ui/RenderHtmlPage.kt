/*
 * Renders an HTML string into an HtmlRender.Page for the current width, using theme colors and a
 * text size scaled from textScale. Any exception from rendering is printed to stderr and turned
 * into a null result, so callers get null rather than a throw.
 */
package app.lorlaro.mail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.toArgb

import app.lorlaro.mail.desktop.HtmlRender
import app.lorlaro.mail.ui.theme.SndColors

import kotlinx.coroutines.CoroutineScope

/** Renders [html] into a page; a failure is logged and yields null. */
internal class RenderHtmlPage(
	private val html: String,
	private val scale: Float,
	private val allowRemote: Boolean,
	private val dark: Boolean,
	private val textScale: Float,
	private val colors: SndColors,
	private val widthPx: MutableState<Int>,
) : suspend (CoroutineScope) -> HtmlRender.Page? {
	override suspend fun invoke(scope: CoroutineScope): HtmlRender.Page? =
		runCatching {
			// The width is passed in unscaled units: widthPx 1200 at scale 1.5 gives 800. The base
			// font of 15 at textScale 1.2 gives 18.
			HtmlRender.render(
				html, (widthPx.value / scale).toInt(), scale, allowRemote, dark,
				(15 * textScale).toInt(), colors.tx.toArgb(), colors.accent.toArgb(),
			)
		}.onFailure {
			System.err.println("Lorlaro: HTML render failed: $it")
		}.getOrNull()
}
