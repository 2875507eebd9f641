package app.lorlaro.mail.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.data.Proofing
import app.lorlaro.mail.ui.theme.Snd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The Settings page and the option screens it leads to, About, Licenses and Updates. */
@Composable
fun SettingsScreen(app: AppState, s: Screen) {
    when (s) {
        Screen.Settings -> SettingsPage(app)
        Screen.Appearance -> AppearancePage(app)
        Screen.Swipe -> SwipePage(app)
        Screen.Notifications -> NotificationsPage(app)
        Screen.Composing -> ComposingPage(app)
        Screen.Sync -> SyncPage(app)
        Screen.Privacy -> PrivacyPage(app)
        Screen.AppLock -> AppLockPage(app)
        Screen.SmartEdit -> SmartEditPage(app)
        Screen.About -> AboutPage(app)
        Screen.Licenses -> LicensesPage(app)
        Screen.Updates -> UpdatesPage(app)
        else -> {}
    }
}

/** Settings: the accounts, then the groups that lead to each option screen. */
@Composable
private fun SettingsPage(app: AppState) {
    val settings = app.settings
    val repo = app.repo
    val c = Snd.c
    Page(app, "Settings") {
        Group("Accounts") { with(AccountsContent(repo, c)) { invoke() } }
        Group { with(AppearanceContent(app, settings, repo)) { invoke() } }
        Group { with(VipsAndRulesContent(repo)) { invoke() } }
        Group { with(PrivacyContent(settings)) { invoke() } }
        Group { with(SyncContent(settings)) { invoke() } }
        Group { SettingsScreenUpdatesAboutContent(app)(this) }
    }
}

/** Appearance: theme, density and font, the list options, side-by-side reading, message display. */
@Composable
private fun AppearancePage(app: AppState) {
    val settings = app.settings
    Page(app, "Appearance") {
        Group { with(AppearanceListSettings(settings, app)) { invoke() } }
        Group { with(AppearanceTwoPaneSetting(settings, app)) { invoke() } }
        Group { AppearanceToggleContent(settings, app) }
        if (app.graphicsMode != null || app.smoothScroll != null) Group { AppearanceGraphicsContent(app) }
    }
}

/** Swipe actions: the three slots, then whether deleting asks first. */
@Composable
private fun SwipePage(app: AppState) {
    val settings = app.settings
    val pickState = remember { mutableStateOf<String?>(null) }
    Page(app, "Swipe actions") {
        Group { SwipeScreenSwipeContent(settings, app, Snd.c, pickState)(this) }
        Group { SwipeScreenDeleteContent(settings, app)(this) }
    }
}

/** Composing: default account and send delay, reply options, switches, spelling, attachment folder. */
@Composable
private fun ComposingPage(app: AppState) {
    val settings = app.settings
    val checker = Proofing.checker
    Page(app, "Composing") {
        Group { ComposingSettingsContent(app.repo, app, settings) }
        Group("Replies") { ComposingOptions(settings, app) }
        Group {
            ComposingToggles(settings, app)
            ComposingScreenSyncDrafts(settings, app)(this)
        }
        if (checker != null) Group("Spelling") { ComposingSpellOptions(settings, app, checker) }
        Group("Attachments") { ComposingScreenAttachDirSection(settings, app) }
    }
}

/** Sync and storage: how often to check, the sync options, and what is stored here. */
@Composable
private fun SyncPage(app: AppState) {
    val settings = app.settings
    val repo = app.repo
    val bytes = remember { mutableLongStateOf(-1L) }
    LaunchedEffect(repo) { bytes.longValue = withContext(Dispatchers.IO) { storageBytes(repo) } }
    Page(app, "Sync and storage") {
        Group("Check for new mail") { SyncScreenMinuteChoice(settings, app) }
        Group { SyncScreenOptionRows(settings, app) }
        Group("Storage") { SyncScreenStorageRows(repo, app, bytes) }
    }
}

/** Privacy: remote images, the search history and the app switcher. */
@Composable
private fun PrivacyPage(app: AppState) {
    val settings = app.settings
    Page(app, "Privacy") {
        Group { LoadRemoteImagesItem(settings, app) }
        Group { with(ClearSearchHistoryContent(app.repo, app)) { invoke() } }
        Group { SecureScreenItem(settings, app) }
    }
}

/** App lock: the unlock requirement (where the platform can verify the user) and the app switcher. */
@Composable
private fun AppLockPage(app: AppState) {
    val settings = app.settings
    val can = remember(app) { app.canUnlock() }
    Page(app, "App lock") {
        Group { AppLockScreenRequireUnlockSection(settings, can, app) }
        Group { AppLockScreenSecureScreenSection(settings, app) }
    }
}

/** Smart mailboxes: which ones the sidebar and the drawer show. */
@Composable
private fun SmartEditPage(app: AppState) {
    Page(app, "Smart mailboxes") {
        Group { SmartEditScreenContent(app.settings, app)(this) }
    }
}
