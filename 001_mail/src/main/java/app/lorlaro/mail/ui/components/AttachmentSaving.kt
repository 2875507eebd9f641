package app.lorlaro.mail.ui.components

import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.AttachmentInfo
import app.lorlaro.mail.data.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Fetches one attachment and hands it to [AppState.saveAttachment]. `ask` is passed through to it.
 *  The `busy` map marks the part while it is in flight so a second tap is ignored. Errors are
 *  reported through `app.err`. */
fun saveAttachment(app: AppState, scope: CoroutineScope, m: Message, info: AttachmentInfo, busy: MutableMap<String, Boolean>, ask: Boolean = false) {
    // The part is marked before `launch`, so a second tap arriving before the coroutine starts is
    // already ignored.
    if (busy[info.part] == true) return
    busy[info.part] = true
    scope.launch {
        app.repo.attachment(m, info).onSuccess { f -> app.saveAttachment(f, info.name, info.mime, ask) }
            .onFailure { e -> app.err(e.message ?: "Couldn't download ${info.name}") }
        // Cleared after both success and failure, so a failed part can be tapped again.
        busy[info.part] = false
    }
}

/** Fetches every attachment in one coroutine, then raises at most ONE summary error. Parts already
 *  marked in the shared `busy` map are skipped. */
fun saveAllAttachments(app: AppState, scope: CoroutineScope, m: Message, infos: List<AttachmentInfo>, busy: MutableMap<String, Boolean>) {
    scope.launch {
        var failed = 0
        for (info in infos) {
            // Skips parts a single save is still fetching, so neither call saves that part twice.
            if (busy[info.part] == true) continue
            busy[info.part] = true
            val staged = app.repo.attachment(m, info)
            // Failures are only counted here and reported together once the loop ends.
            if (staged.isFailure) failed++
            staged.onSuccess { f -> app.saveAttachment(f, info.name, info.mime, false) }
            busy[info.part] = false
        }
        if (failed > 0) app.err(if (failed == 1) "One attachment couldn't be downloaded." else "$failed attachments couldn't be downloaded.")
    }
}
