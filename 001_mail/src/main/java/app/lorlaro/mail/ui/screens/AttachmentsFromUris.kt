package app.lorlaro.mail.ui.screens

import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.Attachment

/**
 * Turn the picked URIs into attachments, dropping any that `toAttachment` can't resolve.
 */
internal fun attachmentsFromUris(uris: List<Any>, app: AppState): List<Attachment> =
    uris.mapNotNull { app.toAttachment(it) }
