package app.lorlaro.mail.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.lorlaro.mail.data.SwipeAction
import app.lorlaro.mail.ui.components.R
import app.lorlaro.mail.ui.theme.SndColors

/**
 * One swipe slot of the Swipe screen: the row shows the slot's action; a tap opens its list of
 * actions below it, or closes it. [pickState] holds the key of the one open slot, so opening a
 * slot closes the others; picking an action hands it to [onChange] and closes the list.
 */
@Composable
internal fun SwipeScreenSlot(
    colors: SndColors,
    pickState: MutableState<String?>,
    key: String,
    title: String,
    subtitle: String,
    value: SwipeAction,
    onChange: (SwipeAction) -> Unit,
) {
    R(title, subtitle, value.icon, value.color, value = value.label,
        onClick = { pickState.value = if (pickState.value == key) null else key })
    if (pickState.value == key) for (a in SwipeAction.entries) {
        R(a.label, icon = a.icon, iconTint = a.color, titleColor = if (a == value) colors.accent else null,
            onClick = { onChange(a); pickState.value = null })
    }
}
