package app.lorlaro.mail.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** One entry of a settings group whose content is not a single [R] row. */
@Composable
fun GroupItem(content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth()) { content() }
}
