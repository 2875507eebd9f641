/*
 * Adds one row per entry in libs, showing its name with author and license.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.lorlaro.mail.ui.components.R

@Composable
fun ColumnScope.LicenseRows(openLib: MutableState<Lib?>) {
    // Clicking a row stores that entry in openLib, and an empty libs adds no rows.
    libs.forEach { l ->
        R(
            l.name, "${l.by} · ${l.license}",
            enabled = true, onClick = { openLib.value = l }
        )
    }
}
