package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Sheet
import app.lorlaro.mail.data.MailSettings
import app.lorlaro.mail.data.Proofing
import app.lorlaro.mail.ui.components.R

// The checker's own toggles, and the language it checks in.
@Composable
internal fun ColumnScope.ComposingSpellOptions(settings: MailSettings, app: AppState, checker: Proofing.Checker) {
    R("Check spelling while writing",
        checked = settings.spellCheck, onCheck = { v -> app.set { it.copy(spellCheck = v) } })
    R("Check grammar", "Wrong word forms, repeated words, their/there and the like",
        checked = settings.grammarCheck, onCheck = { v -> app.set { it.copy(grammarCheck = v) } })

    // Which language to check in. "auto", or a language the checker doesn't
    // list, shows as "Automatic".
    val spellLangName = if (settings.spellLang != "auto")
        // Entries are (code, name) pairs: the stored code is matched against first, and second is
        // the name that shows.
        checker.languages.firstOrNull { it.first == settings.spellLang }?.second ?: "Automatic"
    else "Automatic"
    R("Language", value = spellLangName, onClick = { app.showSheet(Sheet.Pick(
        "Spelling", checker.languages, settings.spellLang) { v -> app.set { it.copy(spellLang = v) } }) })

    // The words added to the dictionary; tapping one removes it.
    val words = checker.dictionary.sorted()
    // Sorted so the list reads alphabetically, and each word goes into the sheet as both value and
    // label. An empty dictionary shows a hint instead of an empty sheet.
    R("Words you added", value = if (words.isEmpty()) "None" else "${words.size}", onClick = {
        if (words.isEmpty()) app.toast("Right-click an underlined word and choose Add to dictionary.")
        else app.showSheet(Sheet.Pick("Tap a word to remove it", words.map { it to it }, null) { w ->
            checker.forget(w)
            app.toast("Removed “$w”")
        })
    })
}
