/*
 * Three settings pages, each built from Page, Group and R rows. About shows the version, then
 * groups whose rows come from AboutScreenContent and SettingsLambdas. Licenses keeps the opened
 * library in remembered state and reads its text through app.readAsset. Updates turns the current
 * UpdateState of app.updates into a status line and exactly one action row, plus a switch for
 * automatic checks.
 */
package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.lorlaro.mail.AppInfo
import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.UpdateState
import app.lorlaro.mail.ui.Fmt
import app.lorlaro.mail.ui.components.R
import app.lorlaro.mail.ui.components.TextBtn
import app.lorlaro.mail.ui.theme.Snd
import app.lorlaro.mail.ui.theme.ts

/** About: what stays private, what the app does, its known limits, and the licences. */
@Composable
internal fun AboutPage(app: AppState) {
    Page(app, "About Lorlaro") {
        Text("Lorlaro ${AppInfo.versionName}", style = ts(15f, 400, Snd.c.tx2), modifier = Modifier.padding(start = 16.dp))
        Group("Privacy") { with(AboutScreenContent(app)) { Show() } }
        Group("What it does") { SettingsLambdas.whatItDoes(this) }
        Group("Known limitations") { SettingsLambdas.knownLimitations(this) }
        Group { SettingsLambdas.licensesRow(this) }
    }
}

/** Licenses: one row per library; an opened one shows its licence text (the resource [Lib.file]) above the list. */
@Composable
internal fun LicensesPage(app: AppState) {
    // A null value shows only the list. Setting a Lib, which LicensesScreenItem can do because it
    // gets this same holder, shows that library's text above the list. It also adds a Close action
    // to the top bar, which sets the value back to null.
    val openLib = remember { mutableStateOf<Lib?>(null) }
    val lib = openLib.value
    Page(app, "Open source licenses", actions = { if (lib != null) TextBtn("Close", { openLib.value = null }) }) {
        if (lib != null) {
            // The read is keyed on lib, so each opened library's asset is read once rather than on
            // every recomposition. A null result from readAsset shows the fallback notice.
            val text = remember(lib) { app.readAsset(lib.file) ?: "The licence text isn't included in this copy." }
            Group("${lib.name} \u00B7 ${lib.license}") {
                SelectionContainer {
                    Text(text, style = ts(13f, 400, Snd.c.tx, lineHeight = 1.4f), modifier = Modifier.padding(16.dp))
                }
            }
        }
        Group { LicensesScreenItem(openLib)(this) }
    }
}

/**
 * Updates: the updater's state, Check now (or Download, or Restart once an update is ready) and
 * whether checks run by themselves.
 */
@Composable
internal fun UpdatesPage(app: AppState) {
    val u = app.updates
    Page(app, "Updates") {
        // Without an updater, only the version row is shown, and the early return leaves Page's
        // content lambda before any update state is read.
        if (u == null) {
            Group { R("Lorlaro ${AppInfo.versionName}", "This copy doesn't update itself.") }
            return@Page
        }
        val st = u.state
        // auto is a local copy of u.automatic, reset whenever u changes. The switch below writes
        // both the copy and u.automatic, so the switch redraws at once.
        var auto by remember(u) { mutableStateOf(u.automatic) }
        // The when covers every UpdateState. For Downloading with done = 30 and total = 120, the
        // status reads "(30 * 100 / 120)%" = "(25%)". A total of 0 or less shows "..." instead,
        // which also avoids dividing by zero.
        val status = when (st) {
            is UpdateState.Idle -> if (st.lastCheck > 0) "Last checked ${Fmt.short(st.lastCheck)}" else "Not checked yet"
            UpdateState.Checking -> "Checking..."
            is UpdateState.UpToDate -> "Up to date, checked ${Fmt.short(st.lastCheck)}"
            is UpdateState.Available -> "Version ${st.version} is available (${st.downloadMb} MB)"
            is UpdateState.Downloading ->
                "Downloading version ${st.version}" + if (st.total > 0) " (${st.done * 100 / st.total}%)" else "..."
            is UpdateState.Ready -> "Version ${st.version} is ready"
            is UpdateState.NeedsPermission -> "Version ${st.version} is ready"
            is UpdateState.Installing -> "Installing version ${st.version}..."
            is UpdateState.Failed -> st.message
            is UpdateState.Unavailable -> st.reason
        }
        Group {
            R("Lorlaro ${AppInfo.versionName}", status, "system_update_alt")
            // Available offers the download, and blank release notes leave that row without a
            // subtitle. Ready and NeedsPermission offer a restart. Every other state offers Check
            // now, disabled while checking, downloading or installing, so no new check starts
            // during those.
            when (st) {
                is UpdateState.Available -> R("Download and install", st.notes.ifBlank { null }, onClick = { u.download() })
                is UpdateState.Ready, is UpdateState.NeedsPermission -> R("Restart to update", onClick = { u.restart() })
                else -> R(
                    "Check now", enabled = st !is UpdateState.Checking && st !is UpdateState.Downloading &&
                        st !is UpdateState.Installing, onClick = { u.check() },
                )
            }
        }
        Group {
            R("Check automatically", "Once a day, at ${u.host}", checked = auto, onCheckedChange = { v -> auto = v; u.automatic = v })
        }
    }
}
