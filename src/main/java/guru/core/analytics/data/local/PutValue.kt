/*
 * Extension functions read and write a SharedPreferences entry by switching on the simple name of
 * a Kotlin class, for Float, Long, Int, String and Boolean. Any other class throws an Error.
 */
package guru.core.analytics.data.local

import android.content.SharedPreferences
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
fun <T : Any> SharedPreferences.getFromPreference(clazz: KClass<T>, def: T?, key: String): T {
    // A null default falls back to a value per type. For example, Int with def null reads with -1,
    // and String reads with an empty string.
    return when (clazz.simpleName) {
        "Float" -> getFloat(key, (def as Float? ?: -1f)) as T
        "Long" -> getLong(key, (def as Long? ?: -1L)) as T
        "Int" -> getInt(key, (def as Int? ?: -1)) as T
        "String" -> getString(key, (def as String? ?: "")) as T
        "Boolean" -> getBoolean(key, (def as Boolean? ?: false)) as T
        else -> {
            throw Error("Not found type!")
        }
    }

}

/**
 * value must match clazz, or the cast throws ClassCastException before anything is put.
 */
fun SharedPreferences.Editor.putValue(clazz: KClass<out Any>, value: Any, key: String) {
    when (clazz.simpleName) {
        "Float" -> putFloat(key, value as Float)
        "Long" -> putLong(key, value as Long)
        "Int" -> putInt(key, value as Int)
        "String" -> putString(key, value as String)
        "Boolean" -> putBoolean(key, value as Boolean)
        else -> {
            throw Error("Not found type!")
        }
    }

}
