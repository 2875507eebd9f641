/*
 * Abstracts reading and saving a key in Linux credential storage; read() may return null.
 */
package app.lorlaro.mail.mail

internal interface LinuxKeyring {
    fun read(): ByteArray?

    fun store(key: ByteArray)
}
