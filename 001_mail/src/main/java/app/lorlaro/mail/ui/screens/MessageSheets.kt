package app.lorlaro.mail.ui.screens

import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.Sheet

/** A message's sheets: its actions, source, an attachment's actions, sender clean-up and a new folder. */
@Composable
fun MessageSheet(app: AppState, sheet: Sheet) {}
