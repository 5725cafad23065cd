/*
 * Null-tolerant string extensions plus a close that logs instead of throwing.
 */
package guru.core.analytics.ext

import java.io.Closeable
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.Charset

import timber.log.Timber

internal fun String?.containsCaseInsensitive(other: String?): Boolean = when {
    this == null && other == null -> true
    // Lowercases both sides before the substring check; two nulls match, one null does not.
    this != null && other != null -> toLowerCase().contains(other.toLowerCase())
    else -> false
}

@Throws(UnsupportedEncodingException::class)
internal fun String?.getUrlEncoded(): String {
    return if (Charset.isSupported("UTF-8")) {
        URLEncoder.encode(this ?: "", "UTF-8")
    } else {
        URLEncoder.encode(this ?: "")
    }
}

fun Closeable?.closeQuietly() {
    // Exceptions from `close` are logged and swallowed; a null receiver does nothing.
    try {
        this?.close()
    } catch (e: Exception) {
        Timber.e(e)
    }
}
