/*
 * Orders messages highest uid first by passing b before a to compareValues.
 */
package app.lorlaro.mail.mail

import app.lorlaro.mail.data.Message
import java.util.Comparator

private class HighestUidFirst<T> : Comparator<Message> {
override fun compare(a: Message, b: Message): Int = compareValues(b.uid, a.uid)
}
