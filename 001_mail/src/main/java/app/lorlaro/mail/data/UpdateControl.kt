package app.lorlaro.mail.data

interface UpdateControl {
    val state: UpdateState
    /** Whether checks run automatically. */
    var automatic: Boolean
    val host: String
    fun check()
    fun download()
    fun restart()
}
