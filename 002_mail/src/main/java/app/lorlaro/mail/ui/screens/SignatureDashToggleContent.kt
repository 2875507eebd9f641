package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.lorlaro.mail.AppState
import app.lorlaro.mail.ui.components.R

/** "Add -- separator" toggle — stores the `sigDash` setting that
 *  controls the "-- " separator line ahead of the signature. */
internal class SignatureDashToggleContent(private val app: AppState) {

    @Composable fun ColumnScope.invoke() {
        val label = "Add “-- ” separator line"
        val helper = "Lets other mail apps recognize and fold your signature"
        val checked = app.settings.sigDash
        // Keyed on app, so recompositions reuse one lambda; each toggle copies the settings,
        // changing only sigDash.
        val onChange: (Boolean) -> Unit = remember(app) { { v -> app.set { s -> s.copy(sigDash = v) } } }
        R(title = label, subtitle = helper, checked = checked, onCheckedChange = onChange)
    }
}
