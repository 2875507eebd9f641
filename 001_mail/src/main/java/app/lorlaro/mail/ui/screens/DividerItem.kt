/*
 * Draws a thin horizontal separator between drawer sections in the theme's sep colour.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.lorlaro.mail.ui.theme.SndColors

@Composable
fun LazyItemScope.DividerItem(c: SndColors) {
    // Padding comes before the size and background, so the 1dp line is inset 26dp on each side
    // with 10dp of uncoloured space above and below.
    Box(
        Modifier.padding(
            horizontal = 26.dp,
            vertical = 10.dp
        ).fillMaxWidth().height(1.dp).background(c.sep),
    )
}
