/*
 * Shared LRU of up to 32 preference values, because sizeOf counts each entry as one.
 */
package guru.core.analytics.data.local

import android.util.LruCache

internal object PreferenceCache : LruCache<String, Any>(32) {
    override fun sizeOf(key: String?, value: Any?): Int = 1
}
