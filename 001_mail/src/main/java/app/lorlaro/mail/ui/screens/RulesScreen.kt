package app.lorlaro.mail.ui.screens

import androidx.compose.runtime.Composable
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.Sheet

/** Signatures, SigEdit, Templates, TemplateEdit, Rules, RuleEdit and Vip. */
@Composable
fun RulesScreen(app: AppState, s: Screen) {}
