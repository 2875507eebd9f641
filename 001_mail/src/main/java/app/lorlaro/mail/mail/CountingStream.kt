package app.lorlaro.mail.mail

import java.io.OutputStream

/** Counts the bytes written to it and discards them. */
internal class CountingStream : OutputStream() {
    /**
     * A Long count does not wrap after 2 GiB.
     * Gives the byte size of written data without keeping it in memory.
     */
    var count = 0L
    override fun write(b: Int) {
        count++
    }
    /**
     * Only len is added; the bytes themselves are discarded.
     */
    override fun write(b: ByteArray, off: Int, len: Int) {
        count += len
    }
}
