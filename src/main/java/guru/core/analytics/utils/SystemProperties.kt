package guru.core.analytics.utils

import android.annotation.SuppressLint

internal object SystemProperties {
    /**
     * Android's system property of that key (as `adb shell setprop` sets it), or null where it
     * can't be read. The class is hidden from apps, so it is reached through reflection.
     */
    @SuppressLint("PrivateApi")
    fun read(key: String): String? = runCatching {
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java)
            .invoke(null, key) as String?
    }.getOrNull()
}
