/*
 * Returns a suspend block that turns picked items into attachments.
 */
package app.lorlaro.mail.ui.screens


import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.Attachment

import kotlinx.coroutines.CoroutineScope

/**
 * Items that toAttachment maps to null are dropped.
 */
internal fun urisToAttachments(uris: List<Any>, app: AppState): suspend CoroutineScope.() -> List<Attachment> = {
    uris.mapNotNull { app.toAttachment(it) }
}
