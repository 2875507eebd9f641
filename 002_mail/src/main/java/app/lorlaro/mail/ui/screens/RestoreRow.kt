/*
 * A single settings row that starts a restore from a file through AppState, using the coroutine
 * scope it was given.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import app.lorlaro.mail.AppState
import app.lorlaro.mail.ui.components.R
import app.lorlaro.mail.ui.theme.SndColors

import kotlinx.coroutines.CoroutineScope

internal class RestoreRow(
    private val colors: SndColors,
    private val app: AppState,
    private val scope: CoroutineScope,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // The label color is rebuilt from the raw value of colors.accent and shown at weight 600.
        R(
            label = "Restore from a file",
            onClick =
                remember(app, scope) {
                    {
                        // The caller's scope goes along with the call. Because remember keys on
                        // app and scope, a new scope yields a new click lambda.
                        app.restoreFromFile(scope)
                    }
                },
            labelColor = Color(colors.accent.value),
            weight = 600,
        )
    }
}
