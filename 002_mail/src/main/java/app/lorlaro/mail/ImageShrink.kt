package app.lorlaro.mail

import app.lorlaro.mail.data.Attachment
import app.lorlaro.mail.data.FileKind
import app.lorlaro.mail.data.humanSize

import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileOutputStream

import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

import kotlin.math.max
import kotlin.text.Regex
import kotlin.text.RegexOption

// Shrinks a photo attachment by re-encoding it to a max dimension + JPEG quality.
// Never touches non-photos; the result is only used when it is clearly smaller, and the
// original stays untouched on disk.
object ImageShrink {
    // re-encode a photo to at most [maxSide]px + [quality]% JPEG into a "small" folder next to it —
    // returns null when it's not a readable photo or the re-encode wouldn't be at least 10% smaller,
    // so the caller ships the original.
    fun shrink(a: Attachment, maxSide: Int = 2048, quality: Int = 82): Attachment? {
        val src = a.path?.let(::File)?.takeIf { it.exists() && isPhoto(a) } ?: return null
        val img = ImageIO.read(src) ?: return null
        // Never upscales: a 4000x3000 photo with maxSide 2048 scales by 0.512 to 2048x1536, while
        // a smaller image keeps scale 1.0; coerceAtLeast(1) stops a very thin image rounding to
        // zero.
        val scale = minOf(1.0, maxSide.toDouble() / max(img.width, img.height)); val w = (img.width * scale).toInt().coerceAtLeast(1); val h = (img.height * scale).toInt().coerceAtLeast(1)
        // JPEG has no alpha, so the canvas is filled white first and transparent PNG areas come
        // out white rather than black.
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB); out.createGraphics().apply { setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC); setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY); color = Color.WHITE; fillRect(0, 0, w, h); drawImage(img, 0, 0, w, h, null); dispose() }
        // Named after the whole file name, so photos that share a base name get outputs of their own.
        val dir = File(src.parentFile, "small").apply { mkdirs() }; val dst = File(dir, src.name + ".jpg")
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        FileOutputStream(dst).use { os ->
            ImageIO.createImageOutputStream(os).use { ios ->
                writer.output = ios
                val p = writer.defaultWriteParam.apply { compressionMode = ImageWriteParam.MODE_EXPLICIT; compressionQuality = quality / 100f }
                writer.write(null, IIOImage(out, null, null), p)
            }
        }
        // The writer is disposed only after the streams close; an exception while writing skips
        // this call.
        writer.dispose()
        // Keeps the result only if it is at most 90% of the original, e.g. a 1,000,000-byte source
        // needs a result of 900,000 bytes or less.
        if (dst.length() > src.length() * 9 / 10) { dst.delete(); return null }
        // The display name keeps its base and swaps the extension, since the bytes are now JPEG
        // whatever the source was.
        val name = a.name.substringBeforeLast('.') + ".jpg"
        return Attachment(name, humanSize(dst.length()), FileKind.of(name, "image/jpeg"), dst.absolutePath, "image/jpeg", dst.length())
    }

    /**
     * Matches on the name's extension only, not the file contents; a failed decode is handled in
     * shrink.
     */
    fun isPhoto(a: Attachment) = a.path != null && photo.containsMatchIn(a.name)
    private val photo = Regex("\\.(jpe?g|png)$", RegexOption.IGNORE_CASE)
}
