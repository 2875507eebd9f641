/*
 * Renders a single switch row for side-by-side versus one-page reading, writing the twoPane flag
 * through AppState.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.ui.components.R

class AppearanceTwoPaneItem(
    private val settings: MailSettings,
    private val app: AppState,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        R(
            "Side-by-side reading",
            "Folders, the message list and the message side by side. Off: one page at a time, like on a phone",
            switch = settings.twoPane,
            onSwitch = remember(app) { { v: Boolean -> setPaneFlag(app, v) } },
        )
    }

    /**
     * Replaces only twoPane in a copy of the current settings and hands the result to app.set;
     * every other field is carried over unchanged.
     */
    private fun setPaneFlag(app: AppState, v: Boolean): Unit {
        app.set { it.copy(twoPane = v) }
    }
}
