package app.lorlaro.mail.ui.screens

import app.lorlaro.mail.data.MailRepo

/** Bytes the repo currently uses in storage. */
fun storageBytesOf(repo: MailRepo): Long = repo.storageBytes()
