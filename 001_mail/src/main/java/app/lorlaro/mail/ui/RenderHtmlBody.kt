/*
 * Renders an HTML message body into an HtmlRender page fitted to the current pixel width, and
 * returns null instead of throwing when rendering fails.
 */
package app.lorlaro.mail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.toArgb

import app.lorlaro.mail.desktop.HtmlRender
import app.lorlaro.mail.ui.theme.SndColors

private suspend fun renderHtmlBody(
    html: String,
    scale: Float,
    allowRemote: Boolean,
    dark: Boolean,
    k: Float,
    c: SndColors,
    widthPx: MutableState<Int>,
): HtmlRender.Page? =
    runCatching {
        // Layout width is the pixel width divided by scale, so 900 px at scale 1.5 gives 600. The
        // font size is 15 scaled by k and truncated, so k 1.2 gives 18.
        HtmlRender.render(
            html,
            (widthPx.value / scale).toInt(),
            scale, allowRemote, dark,
            fontPx = (15 * k).toInt(), textArgb = c.tx.toArgb(), linkArgb = c.accent.toArgb(),
        )
    }.onFailure { System.err.println("Lorlaro: HTML render failed: $it") }.getOrNull()
