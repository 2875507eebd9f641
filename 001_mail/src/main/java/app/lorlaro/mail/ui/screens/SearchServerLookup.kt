package app.lorlaro.mail.ui.screens

import androidx.compose.runtime.MutableState

import app.lorlaro.mail.data.MailRepo

/**
 * Asks the server to search for the query text within the selected account scope and reports the
 * outcome as a note in serverNote.
 */
suspend fun searchServerLookup(
    repo: MailRepo,
    parsed: Query,
    acct: MutableState<String>,
    serverNote: MutableState<String?>,
    serverBusy: MutableState<Boolean>
) {
    val s = acct.value
    val text = parsed.text
    // An empty scope is "all accounts", which searchServer takes as null.
    val result = repo.searchServer(s.ifEmpty { null }, text)
    // A count of zero gets its own message instead of "Found 0 more".
    result.onSuccess { n ->
        serverNote.value = if (n != 0) "Found " + n + " more on the server." else "No other matches on the server."
    }
    result.onFailure { e ->
        serverNote.value = e.message
    }
    // Cleared after both result handlers, so the busy flag drops whether the search succeeded or
    // failed.
    serverBusy.value = false
}
