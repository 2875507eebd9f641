package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.ui.components.R as Row

/**
 * The search history row of the privacy screen. It shows how many recent searches are kept and
 * clears them on tap.
 */
class ClearSearchHistoryContent(
    private val repo: MailRepo,
    private val app: AppState,
) {
    @Composable
    fun ColumnScope.invoke() {
        // Keyed on repo and app, so the same click lambda survives recomposition and is rebuilt
        // only when either one changes.
        val clear = remember(repo, app) {
            {
                repo.clearRecentSearches()
                // Runs only after the clear call returns, so a throw from it shows no toast.
                app.toast("Search history cleared")
            }
        }
        Row(
            "Clear search history",
            trailing = repo.recentSearches.size.toString(),
            onClick = clear,
        )
    }
}
