package app.lorlaro.mail.ui.screens

import androidx.compose.ui.graphics.Color

import app.lorlaro.mail.data.Message

private class InboxView(
    val list: List<Message>, val groups: List<Pair<String, List<Message>>>,
    val threadCount: Map<String, Int>, val otherCount: Int, val vip: Set<String>,
    val sentPaths: Map<String, String>, val colors: Map<String, Color>,
)
