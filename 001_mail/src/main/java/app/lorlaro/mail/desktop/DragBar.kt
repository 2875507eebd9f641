package app.lorlaro.mail.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Content of the macOS drag band over the title-bar inset: an empty area that only takes the drag. */
@Composable
fun DragBar() {
    Box(Modifier.fillMaxSize())
}
