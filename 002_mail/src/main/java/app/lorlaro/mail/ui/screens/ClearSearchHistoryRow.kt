/*
 * Builds a settings entry that shows how many recent searches the repository holds, and whose
 * button handler empties them and then posts a confirmation toast through AppState.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.ui.components.R

// "Clear search history" row showing the number of saved searches.
private class ClearSearchHistoryRow(private val repo: MailRepo, private val app: AppState) {
    @Composable
    fun ColumnScope.Content() {
        // Clearing runs before the toast, so the toast is posted only if clearRecentSearches
        // returns without throwing.
        R(
            "Clear search history",
            detail = repo.recentSearches.size.toString(),
            onButton = {
                repo.clearRecentSearches()
                app.toast("Search history cleared")
            },
        )
    }
}
