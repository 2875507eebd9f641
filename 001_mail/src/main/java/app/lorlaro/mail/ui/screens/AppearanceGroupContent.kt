/*
 * Shows theme, density and font as rows of the Appearance screen. Tapping a row opens a Pick sheet
 * listing every enum entry, keyed by entry name. The chosen key is turned back into its entry with
 * valueOf and stored on AppState.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Sheet
import app.lorlaro.mail.ui.components.R
import app.lorlaro.mail.ui.theme.Density
import app.lorlaro.mail.ui.theme.ThemeMode
import app.lorlaro.mail.ui.theme.UiFont

/** The Appearance screen's first group: theme, density and font, each picked from a sheet. */
@Composable
internal fun ColumnScope.AppearanceGroupContent(app: AppState) {
    R("Theme", value = app.theme.name, onClick = {
        app.showSheet(Sheet.Pick("Theme", ThemeMode.entries.map { it.name to it.name }, app.theme.name) { app.theme = ThemeMode.valueOf(it) })
    })
    R("Density", value = app.density.name, onClick = {
        app.showSheet(Sheet.Pick("Density", Density.entries.map { it.name to it.name }, app.density.name) { app.density = Density.valueOf(it) })
    })
    // Font rows show the label but key and preselect by name, so valueOf always receives a name,
    // never a label.
    R("Font", value = app.font.label, onClick = {
        app.showSheet(Sheet.Pick("Font", UiFont.entries.map { it.name to it.label }, app.font.name) { app.font = UiFont.valueOf(it) })
    })
}
