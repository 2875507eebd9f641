package app.lorlaro.mail.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.lorlaro.mail.Screen
import app.lorlaro.mail.ui.theme.Density
import app.lorlaro.mail.ui.theme.Snd
import app.lorlaro.mail.ui.theme.ts

/**
 * Opens a screen for rows that name one ([R]'s `go`/`to`/..., [ListRow]'s `target`). The root
 * composable provides its AppState's `push`; without a provider such rows do nothing.
 */
val LocalNav = staticCompositionLocalOf<(Screen) -> Unit> { {} }

/** Vertical padding of a row for the chosen layout density. */
internal fun rowPad(d: Density): Dp = when (d) {
    Density.Compact -> 7.dp
    Density.Comfortable -> 11.dp
    Density.Spacious -> 15.dp
}

/**
 * The settings row: a title with an optional subtitle and leading icon (or [leading] content);
 * on the right a value text, an [action] label, [expansion] content, a switch and/or a chevron.
 * A switch row flips its switch on tap unless it has its own click; a row that names a screen
 * opens it. The screens call this row with several names for one thing; each group below is one
 * meaning, and the first name given wins: title `t`/`label`/`text`; subtitle `sub`/`d`/`desc`/
 * `helper`/`hint`; icon `iconName`/`leadingIcon`; icon colour `iconTint`/`tint`; title colour
 * `titleColor`/`headTint`/`labelColor`/`accent`/`color` (`color` also tints the icon); title
 * weight `titleWeight`/`headWeight`/`weight`; value `value`/`trailing`/`valueLabel`/`detail`/
 * `trailingText`; chevron `chevron`/`editable`/`status`; switch `checked`/`toggle`/`on`/`switch`/
 * `switchOn`/`check` (with `sw` = draw a switch); switch callback `onCheckedChange`/`onToggle`/
 * `onSwitch`/`onCheck`/`onValueChange`/`onChange`; screen `go`/`to`/`screen`/`navTo`/`nav`/
 * `route`/`href`; click `onClick`/`edit`/`onEdit`/`onButton`; danger `danger`/`destructive`.
 * [iconBg] puts a soft tile of that colour behind the icon. [isFirst] is accepted for group
 * layouts; the row draws no dividers itself.
 */
@Composable
fun R(
    title: String = "",
    subtitle: String? = null,
    icon: String? = null,
    iconTint: Color? = null,
    sw: Boolean = false,
    t: String? = null, label: String? = null, text: String? = null,
    sub: String? = null, d: String? = null, desc: String? = null, helper: String? = null, hint: String? = null,
    iconName: String? = null, leadingIcon: String? = null,
    tint: Color? = null, iconBg: Color? = null,
    titleColor: Color? = null, headTint: Color? = null, labelColor: Color? = null, accent: Color? = null, color: Color? = null,
    titleWeight: Int? = null, headWeight: Int? = null, weight: Int? = null,
    value: String? = null, trailing: String? = null, valueLabel: String? = null, detail: String? = null, trailingText: String? = null,
    action: String? = null,
    chevron: Boolean = false, editable: Boolean = false, status: Boolean = false,
    checked: Boolean? = null, toggle: Boolean? = null, on: Boolean? = null, switch: Boolean? = null, switchOn: Boolean? = null, check: Boolean? = null,
    onCheckedChange: ((Boolean) -> Unit)? = null, onToggle: ((Boolean) -> Unit)? = null, onSwitch: ((Boolean) -> Unit)? = null,
    onCheck: ((Boolean) -> Unit)? = null, onValueChange: ((Boolean) -> Unit)? = null, onChange: ((Boolean) -> Unit)? = null,
    go: Screen? = null, to: Screen? = null, screen: Screen? = null, navTo: Screen? = null, nav: Screen? = null, route: Screen? = null, href: Screen? = null,
    danger: Boolean = false, destructive: Boolean = false,
    enabled: Boolean = true, isFirst: Boolean = false,
    leading: (@Composable () -> Unit)? = null, leadingContent: (@Composable () -> Unit)? = null,
    expansion: (@Composable () -> Unit)? = null,
    edit: (() -> Unit)? = null, onEdit: (() -> Unit)? = null, onButton: (() -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    val c = Snd.c
    val red = danger || destructive
    val head = t ?: label ?: text ?: title
    val below = subtitle ?: sub ?: d ?: desc ?: helper ?: hint
    val ic = icon ?: iconName ?: leadingIcon
    val lead = leading ?: leadingContent
    val fg = if (red) c.danger else titleColor ?: headTint ?: labelColor ?: accent ?: color ?: c.tx
    val icFg = if (red) c.danger else iconTint ?: tint ?: color ?: c.tx2
    val shown = value ?: trailing ?: valueLabel ?: detail ?: trailingText
    val state = checked ?: toggle ?: on ?: switch ?: switchOn ?: check
    val change = onCheckedChange ?: onToggle ?: onSwitch ?: onCheck ?: onValueChange ?: onChange
    val target = go ?: to ?: screen ?: navTo ?: nav ?: route ?: href
    val push = LocalNav.current
    val click = onClick ?: edit ?: onEdit ?: onButton ?: target?.let { s -> { push(s) } }
        ?: if (state != null && change != null) { { change(!state) } } else null
    Row(
        Modifier.fillMaxWidth()
            .heightIn(min = 44.dp)
            .then(if (click != null && enabled) Modifier.clickable(onClick = click) else Modifier)
            .padding(horizontal = 16.dp, vertical = rowPad(Snd.density))
            .alpha(if (enabled) 1f else 0.45f),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        if (lead != null) lead()
        else if (ic != null) {
            if (iconBg != null) Box(
                Modifier.size(32.dp).clip(RoundedCornerShape(8.dp)).background(iconBg.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center,
            ) { Icon(ic, null, 20f, icFg) }
            else Icon(ic, null, 22f, icFg)
        }
        Column(Modifier.weight(1f)) {
            Text(head, style = ts(15.5f, titleWeight ?: headWeight ?: weight ?: 400, fg))
            if (!below.isNullOrEmpty()) Text(below, style = ts(13f, 400, c.tx2, lineHeight = 1.35f))
        }
        if (shown != null) Text(
            shown, style = ts(14.5f, 400, c.tx2), maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.widthIn(max = 220.dp),
        )
        if (action != null) Text(action, style = ts(14.5f, 600, c.accent))
        expansion?.invoke()
        if (sw || state != null) Switch(
            checked = state ?: false,
            onCheckedChange = if (enabled) change else null,
            colors = switchColors(),
        )
        if (chevron || editable || status) Icon("chevron_right", null, 20f, c.tx3)
    }
}

/** [R] as the 002 sync screen calls it: [t] is the title, [tint] the row colour. */
@Composable
fun SyncSettingRow(
    t: String,
    sub: String? = null,
    value: String? = null,
    tint: Color? = null,
    on: Boolean? = null,
    onChange: ((Boolean) -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) = R(t, sub, value = value, color = tint, on = on, onChange = onChange, onClick = onClick)

/** [R] as the 001 sync screen calls it: [right] is the value text, [color] the row colour. */
@Composable
fun SettingRow(
    title: String,
    sub: String? = null,
    checked: Boolean? = null,
    onCheck: ((Boolean) -> Unit)? = null,
    right: String? = null,
    color: Color? = null,
    onClick: (() -> Unit)? = null,
) = R(title, sub, value = right, color = color, checked = checked, onCheck = onCheck, onClick = onClick)

/** [R] as the 001 add-account and app-lock screens call it: [content] is the leading content. */
@Composable
fun SettingsItem(
    label: String,
    sub: String? = null,
    icon: String? = null,
    detail: String? = null,
    chevron: Boolean = false,
    switch: Boolean? = null,
    onToggle: ((Boolean) -> Unit)? = null,
    to: Screen? = null,
    onClick: (() -> Unit)? = null,
    content: (@Composable () -> Unit)? = null,
) = R(
    label, sub, icon, value = detail, chevron = chevron, switch = switch, onToggle = onToggle,
    to = to, leading = content, onClick = onClick,
)
