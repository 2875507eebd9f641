/*
 * Ranks text/plain parts 0 and all others 1, so plain parts sort first and same ranks tie.
 */
package app.lorlaro.mail.mail

import java.util.Comparator
import javax.mail.BodyPart

private class PlainPartsFirst<T> : Comparator<BodyPart> {
override fun compare(a: BodyPart, b: BodyPart): Int = compareValues(if (a.isMimeType("text/plain")) 0 else 1, if (b.isMimeType("text/plain")) 0 else 1)
}
