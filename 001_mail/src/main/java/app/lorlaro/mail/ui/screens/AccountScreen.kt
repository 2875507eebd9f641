package app.lorlaro.mail.ui.screens

import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.Sheet

/** Adding an account (AddAccount, Setup, OAuthSetup) and an account's pages (Account, AccountServers, SigDefaults). */
@Composable
fun AccountScreen(app: AppState, s: Screen) {}
