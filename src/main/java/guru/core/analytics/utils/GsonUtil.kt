/*
 * Holds one Gson instance with default settings, created on first use.
 */
package guru.core.analytics.utils

import com.google.gson.Gson

object GsonUtil {
    val gson: Gson = Gson()
}
