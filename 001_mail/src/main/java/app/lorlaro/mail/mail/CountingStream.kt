package app.lorlaro.mail.mail

import java.io.OutputStream

/** Counts the bytes written through it. */
private class CountingStream : OutputStream() {
    /**
     * A Long count does not wrap after 2 GiB.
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
