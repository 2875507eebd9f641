package app.lorlaro.mail.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.lorlaro.mail.AppInfo
import app.lorlaro.mail.AppState
import app.lorlaro.mail.PushStatus
import app.lorlaro.mail.desktop.Sounds
import app.lorlaro.mail.ui.components.ListRow
import app.lorlaro.mail.ui.components.R
import app.lorlaro.mail.ui.theme.Snd
import app.lorlaro.mail.ui.theme.Type
import java.io.File

/**
 * Notifications: the permission row (only while the platform blocks them), what to notify about,
 * per-account switches, sound and quiet hours, the preview, and push.
 */
@Composable
internal fun NotificationsPage(app: AppState) {
    val settings = app.settings
    Page(app, "Notifications") {
        if (!app.notificationsAllowed()) Group { NotificationsScreenAllow(app)(this) }
        Group("Notify me about") { NotificationsScreenChoice(settings, app)(this) }
        Group("Accounts") { NotificationsScreenAccounts(app.repo)(this) }
        Group {
            NotificationSoundItem(settings, app)
            QuietHoursItem(settings, app)
        }
        Group { NotificationPreviewItem(settings, app) }
        Group("Push") { PushGroup(app) }
    }
}

/**
 * Push: the switch for `settings.push` (the platform starts and stops IDLE on the change) and,
 * while it is on, each account's [PushStatus]. Where the platform may stop background work, a row
 * leads to its battery settings; the answer is read again each time the window resumes.
 */
@Composable
private fun ColumnScope.PushGroup(app: AppState) {
    val settings = app.settings
    val owner = LocalLifecycleOwner.current
    var battery by remember(app) { mutableStateOf(app.ignoresBattery()) }
    DisposableEffect(owner) {
        val o = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) battery = app.ignoresBattery() }
        owner.lifecycle.addObserver(o)
        PushGroupDisposable(owner, o)
    }
    R("Push", AppInfo.text.pushNote, icon = "bolt", checked = settings.push, onCheckedChange = { v -> app.set { it.copy(push = v) } })
    if (!settings.push) return
    if (!battery) R("Allow background activity", chevron = true, onClick = { app.openBatterySettings() })
    for (a in app.repo.accounts) {
        val state = PushStatus.states[a.id]
        R(a.short, PushStatus.errors[a.id], "circle", a.color, value = when (state) {
            PushStatus.State.Connecting -> "Connecting..."
            PushStatus.State.Live -> "Live"
            PushStatus.State.NoIdle -> "Checks on schedule"
            PushStatus.State.Retrying -> "Retrying"
            PushStatus.State.Off, null -> "Off"
        })
    }
}

/**
 * The notification sound: the default sound, silence, one of the system's sounds, or a sound file
 * of one of [Sounds.soundTypes]. A pick is stored and played once.
 */
@Composable
fun MailSoundSheet(app: AppState) {
    val current = app.settings.notifSound
    val text = AppInfo.text
    val choose = { sound: String, name: String ->
        app.closeSheet()
        app.set { it.copy(notifSound = sound, notifSoundName = name) }
        app.soundChanged()
    }
    @Composable
    fun Option(title: String, sound: String, name: String = title) = ListRow(
        title, icon = if (sound == current) "check" else "", tint = if (sound == current) Snd.c.accent else null,
    ) { choose(sound, name) }

    SheetTitle("Notification sound", text.soundFoot)
    Option("Default", "")
    Option("Silent", "none", "")
    val system = remember { Sounds.systemSounds() }
    if (system.isNotEmpty()) {
        Text(text.soundsFrom.uppercase(), style = Type.sectionHead(), modifier = Modifier.padding(start = 20.dp, top = 12.dp, bottom = 4.dp))
        for (f in system) Option(f.nameWithoutExtension, f.path)
    }
    ListRow("Choose a file...", text.soundsFoot, "folder_open") {
        app.pickSoundFile { path, name ->
            if (path == null) return@pickSoundFile
            if (File(path).extension.lowercase() in Sounds.soundTypes) choose(path, name ?: File(path).nameWithoutExtension)
            else app.err(text.soundsFoot)
        }
    }
}
