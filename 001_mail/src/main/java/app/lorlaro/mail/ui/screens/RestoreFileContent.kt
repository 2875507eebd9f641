/*
 * Shows one bold, accent-coloured row whose tap hands this section's coroutine scope to the app
 * state's restore-from-file action.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import app.lorlaro.mail.AppState
import app.lorlaro.mail.ui.components.R
import app.lorlaro.mail.ui.theme.SndColors

import kotlinx.coroutines.CoroutineScope

// The backup screen's "Restore from a file" section.
internal class RestoreFileContent(
    private val colors: SndColors,
    private val app: AppState,
    private val scope: CoroutineScope,
) {
/**
 * Declared as a ColumnScope extension, so the row is laid out inside the caller's column.
 */
@Composable
fun ColumnScope.invoke() {

            R("Restore from a file", weight = 600, accent = colors.accent, onClick = { app.restoreFromFile(scope) })
}
}
