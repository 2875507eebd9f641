package app.lorlaro.mail.ui.screens

import app.lorlaro.mail.AppState
import app.lorlaro.mail.data.Attachment

// Map picked uris to Attachments through the app's toAttachment reader,
// dropping those it yields nothing for.
/**
 * URIs that toAttachment maps to null are dropped, so the result can be shorter.
 */
internal fun pickedAttachments(
  uris: List<Any>,
  app: AppState,
): List<Attachment> = buildList { for (uri in uris) app.toAttachment(uri)?.let(::add) }
