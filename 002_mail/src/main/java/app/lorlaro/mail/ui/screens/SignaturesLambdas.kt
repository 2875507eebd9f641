/*
 * Supplies one ColumnScope composable lambda, held in an object so it is built once, that calls R
 * with an add icon and a SigEdit route.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import app.lorlaro.mail.Screen
import app.lorlaro.mail.ui.components.R
import app.lorlaro.mail.ui.theme.Snd

internal object SignaturesLambdas {
    /**
     * Both tint and titleColor take Snd.c.accent, so the icon and the title share one color.
     */
    val createRow: @Composable ColumnScope.() -> Unit = {
        R(
            "Create a signature",
            icon = "add",
            tint = Snd.c.accent,
            titleColor = Snd.c.accent,
            route = Screen.SigEdit("new"),
        )
    }
}
