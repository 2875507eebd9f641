package app.lorlaro.mail.ui.screens

/** The send delay as shown in Composing: "Off", "10 seconds", "1 minute", "2 minutes". */
internal fun sendDelayLabel(seconds: Int): String = when {
    seconds <= 0 -> "Off"
    seconds % 60 == 0 -> (seconds / 60).let { if (it == 1) "1 minute" else "$it minutes" }
    seconds == 1 -> "1 second"
    else -> "$seconds seconds"
}
