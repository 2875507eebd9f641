package app.lorlaro.mail.ui.screens

import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.Sheet

/** The Settings page and the option screens it leads to, About, Licenses and Updates. */
@Composable
fun SettingsScreen(app: AppState, s: Screen) {}

/** The mail sound picker (default, silent or a sound file). */
@Composable
fun MailSoundSheet(app: AppState) {}
