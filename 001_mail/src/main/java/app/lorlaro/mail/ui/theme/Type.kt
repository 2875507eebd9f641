/*
 * Names the app's text styles, each a call to ts with size in sp, weight, letter spacing in em and
 * line height as a multiple of size. For example, body gives 15.5 × 1.55 = 24.025 sp per line.
 * Each style is composable and reads its default colors from Snd.
 */
package app.lorlaro.mail.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.em

object Type {
    @Composable fun largeTitle() = ts(32f, 700, letterSpacing = (-0.025f).em, lineHeight = 1.10f)
    @Composable fun pageTitle() = ts(28f, 700, letterSpacing = (-0.025f).em, lineHeight = 1.10f)
    @Composable fun subject() = ts(23f, 700, letterSpacing = (-0.020f).em, lineHeight = 1.20f)
    @Composable fun appBar() = ts(17f, 600)
    @Composable fun sheetTitle() = ts(18f, 700, letterSpacing = (-0.010f).em)
    @Composable fun body() = ts(15.5f, 400, lineHeight = 1.55f)
    @Composable fun sectionHead() = ts(12.5f, 600, color = Snd.c.tx3, letterSpacing = 0.06.em)
    @Composable fun groupTitle() = ts(13f, 500, color = Snd.c.tx2)
    @Composable fun footnote() = ts(12.5f, 400, color = Snd.c.tx3, lineHeight = 1.40f)
}
