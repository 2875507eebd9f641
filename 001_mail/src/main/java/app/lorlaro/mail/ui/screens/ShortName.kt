package app.lorlaro.mail.ui.screens

import app.lorlaro.mail.data.MailRepo

/** A recipient as a list shows it: the name of `Name <addr>`, else the bare address. */
internal fun shortName(addr: String): String = MailRepo.splitAddr(addr).let { (name, email) -> name.ifBlank { email } }
