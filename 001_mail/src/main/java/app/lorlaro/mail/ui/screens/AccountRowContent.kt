/*
 * Draws a 30dp rounded square in the provider's colour, with the preset's first character
 * uppercased in bold white at its centre.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.lorlaro.mail.ui.theme.ts

/** The leading badge of a preset provider's row: the preset's initial on the provider's colour. */
@Composable
internal fun AccountRowContent(color: Color, preset: String) {
    Box(Modifier.size(30.dp).clip(RoundedCornerShape(8.dp)).background(color), contentAlignment = Alignment.Center) {
        // take(1) on an empty preset gives empty text, so the badge shows only its colour.
        Text(preset.take(1).uppercase(), style = ts(15f, 700, Color.White))
    }
}
