/*
 * One of three entry kinds: a titled heading, a message row, or an outgoing draft.
 */
package app.lorlaro.mail.ui

import app.lorlaro.mail.data.Message
import app.lorlaro.mail.data.Outgoing

sealed interface Item {
    data class Head(val title: String) : Item
    data class Row(val m: Message, val thread: Int) : Item
    data class Draft(val o: Outgoing) : Item
}
