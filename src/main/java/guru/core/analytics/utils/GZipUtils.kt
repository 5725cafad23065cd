/*
 * Gzip-compresses trimmed UTF-8 text in memory. Null or blank input, or an I/O failure, returns
 * null.
 */
package guru.core.analytics.utils

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.util.zip.GZIPOutputStream

internal object GZipUtils {

    fun compress(str: String?): ByteArray? {
        if (str == null || str.isBlank()) return null

        return try {
            val byteStream = ByteArrayOutputStream()
            val gzip = GZIPOutputStream(byteStream)
            gzip.write(str.trim().toByteArray(Charset.forName("UTF-8")))
            // close writes the gzip trailer, so the bytes must be read only after it.
            gzip.close()
            byteStream.toByteArray()
        } catch (e: IOException) {
            null
        }
    }
}
