package app.lorlaro.mail.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.lorlaro.mail.data.Contact
import app.lorlaro.mail.data.Recipients

/**
 * Recipient chip list together with the in-progress input [q].
 */
internal class RecipientState(val list: MutableList<String>) {
    var q by mutableStateOf("")
    /** True when nothing half-typed remains in the input. */
    fun commit(): Boolean {
        // Duplicates, as judged by Recipients.alreadyThere, are skipped.
        for (t in Recipients.accepted(q)) if (!Recipients.alreadyThere(list, t)) list.add(t)
        // Input is kept when nothing was accepted, so commit then returns false.
        if (Recipients.accepted(q).isNotEmpty()) q = ""
        return q.isBlank()
    }
    fun take(contact: Contact) {
        // A name equal to the address shows the bare address.
        val v = if (contact.name.isBlank() || contact.name == contact.email) contact.email
        else "${contact.name} <${contact.email}>"
        if (!Recipients.alreadyThere(list, v)) list.add(v)
        q = ""
    }
}
