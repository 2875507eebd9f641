package app.lorlaro.mail.ui.screens

import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.Attachment

/**
 * URIs that toAttachment maps to null are dropped, so the result can be shorter.
 */
fun pickedAttachments(uris: List<android.net.Uri>, app: AppState): List<Attachment> =
    uris.mapNotNull { app.toAttachment(it) }
