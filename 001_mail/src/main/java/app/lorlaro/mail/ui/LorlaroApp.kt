package app.lorlaro.mail.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.ui.components.LocalNav
import app.lorlaro.mail.ui.screens.AccountScreen
import app.lorlaro.mail.ui.screens.BackupScreen
import app.lorlaro.mail.ui.screens.ComposeScreen
import app.lorlaro.mail.ui.screens.LockScreen
import app.lorlaro.mail.ui.screens.OutboxScreen
import app.lorlaro.mail.ui.screens.RulesScreen
import app.lorlaro.mail.ui.screens.SettingsScreen
import app.lorlaro.mail.ui.screens.SheetContent
import app.lorlaro.mail.ui.screens.SplashScreen
import app.lorlaro.mail.ui.screens.WelcomeScreen
import app.lorlaro.mail.ui.theme.LorlaroTheme
import app.lorlaro.mail.ui.theme.Snd

/**
 * The root of every window: the top of [app]'s stack, the open sheet over a scrim, and the toast
 * (with its undo and countdown).
 * While [AppState.locked] the lock page shows in their place.
 */
@Composable
fun LorlaroApp(app: AppState) {
    LorlaroTheme(app.theme, app.font, app.density) {
        val c = Snd.c
        // One desk per AppState, remembered across screen changes.
        val desk = remember(app) { DeskState() }
        // While locked the lock page stands in for everything below, back steps included.
        if (app.locked) { LockScreen(app); return@LorlaroTheme }
        // Screens reach navigation and the shared desk through these locals instead of through
        // parameters.
        CompositionLocalProvider(LocalNav provides { s: Screen -> app.push(s) }, LocalDeskState provides desk) {
            // The window's base back step: sheet, then drawer, then the stack; a child window
            // at its root closes.
            DisposableEffect(app) {
                // The handler counts as active only while there is something to close: a sheet, an
                // open drawer, a stack that can pop, or an onEmpty action. app.back() is tried
                // first, and when it returns false the stack is popped.
                val h = BackDispatcher.Handler(app, { app.sheet != null || app.drawerOpen || app.canPop || app.onEmpty != null }) {
                    if (!app.back()) app.pop()
                }
                BackDispatcher.add(h)
                // Removed when this window leaves composition, so a closed window's handler no
                // longer answers back steps.
                onDispose { BackDispatcher.remove(h) }
            }
            // Pushes content below the macOS title bar; elsewhere the inset is 0.
            Box(Modifier.fillMaxSize().background(c.bg).padding(top = titleBarInset)) {
                // The stack must hold at least one entry here, since last() throws on an empty
                // list.
                val top = app.stack.last()
                // The mail screens share one desk, kept across their changes (panes, sidebar).
                if (top.screen is Screen.Inbox || top.screen is Screen.Message || top.screen is Screen.Search) DesktopShell(app)
                else key(top.key) {
                    when (val s = top.screen) {
                        Screen.Splash -> SplashScreen()
                        Screen.Welcome -> WelcomeScreen(app)
                        is Screen.Compose -> ComposeScreen(app, s)
                        Screen.Outbox -> OutboxScreen(app)
                        Screen.AddAccount, is Screen.Setup, Screen.OAuthSetup, is Screen.Account, is Screen.AccountServers,
                        is Screen.SigDefaults -> AccountScreen(app, s)
                        Screen.Signatures, is Screen.SigEdit, Screen.Templates, is Screen.TemplateEdit, Screen.Rules,
                        is Screen.RuleEdit, Screen.Vip -> RulesScreen(app, s)
                        Screen.Backup -> BackupScreen(app)
                        else -> SettingsScreen(app, s)
                    }
                }
                val sheet = app.sheet
                if (sheet != null) {
                    // A tap anywhere on the scrim closes the sheet; the null indication suppresses
                    // the ripple.
                    Box(Modifier.fillMaxSize().background(c.scrim)
                        .clickable(remember { MutableInteractionSource() }, null) { app.closeSheet() })
                    Box(Modifier.align(Alignment.BottomCenter).widthIn(max = 560.dp).fillMaxWidth().heightIn(min = 120.dp)
                        .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)).background(c.sheet)
                        .clickable(remember { MutableInteractionSource() }, null) {}) {
                        SheetContent(app, sheet)
                    }
                }
                AnimatedVisibility(
                    app.toast != null,
                    Modifier.align(Alignment.BottomCenter).widthIn(max = 560.dp).padding(16.dp),
                    enter = fadeIn() + slideInVertically { it / 2 },
                    exit = fadeOut() + slideOutVertically { it / 2 },
                ) {
                    // Rebuilt only when the toast or the theme colours change, then invoked with
                    // the AnimatedVisibility scope.
                    val toast = remember(app.toast, c) { ToastBar(app.toast, c, app) }
                    toast(this)
                }
            }
        }
    }
}
