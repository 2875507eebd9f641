/*
 * Shows an 18 dp spinner in the theme's accent colour only while a sync is in progress.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.lorlaro.mail.ui.theme.SndColors

/** Circular progress glyph for the in-flight sync action. */
@Composable
internal fun SyncIndicator(syncing: Boolean, c: SndColors) {
    // When syncing is false nothing is drawn, so the row's leading slot stays empty.
    if (syncing) CircularProgressIndicator(
        Modifier.size(18.dp), color = c.accent, strokeWidth = 2.dp,
    )
}
