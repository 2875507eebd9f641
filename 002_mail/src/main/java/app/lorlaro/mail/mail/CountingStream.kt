package app.lorlaro.mail.mail

import java.io.OutputStream

/** Counts the bytes written to it and discards them. */
internal class CountingStream : OutputStream() {
    /**
     * Gives the byte size of written data without keeping it in memory.
     */
    var count = 0L
    override fun write(b: Int) { count++ }
    override fun write(b: ByteArray, off: Int, len: Int) { count += len }
}
