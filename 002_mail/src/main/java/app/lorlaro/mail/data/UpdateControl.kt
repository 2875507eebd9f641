/*
 * Declares update controls: readable state and host, a writable automatic-check flag, and check,
 * download and restart actions.
 */
package app.lorlaro.mail.data

interface UpdateControl {
    val state: UpdateState
    val host: String
    /** Whether checks run automatically. */
    var automatic: Boolean
    fun check()
    fun download()
    fun restart()
}
