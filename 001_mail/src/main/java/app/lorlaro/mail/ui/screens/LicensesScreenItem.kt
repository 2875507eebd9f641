/*
 * Renders one clickable row for each entry in libs. Clicking a row stores that entry in openLib, a
 * MutableState owned by the caller, which can react to the selection.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.lorlaro.mail.ui.components.R

internal class LicensesScreenItem(
    private val openLib: MutableState<Lib?>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        for (lib in libs) {
            val name = lib.name
            // Subtitle is author and licence joined by a middle dot (U+00B7), with spaces on both
            // sides.
            val s = "${lib.by} \u00B7 ${lib.license}"
            // Selecting a row opens that library's licence
            val onClick = remember(lib) { { openLib.value = lib } }
            R(
                name,
                s,
                enabled = true,
                onClick = onClick,
            )
        }
    }
}
