package app.lorlaro.mail.ui.screens

import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.Sheet

/** Backup to a file and back, and the copy kept in a mailbox. */
@Composable
fun BackupScreen(app: AppState) {}
